package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.ui.common.AppText
import java.time.LocalDate
import java.time.ZoneId

/** Turns [it] into a task placed at [at], in the time zone [zone]. */
private fun taskAt(at: String?, zone: ZoneId, it: PlanItem): PlanItem {
    // Notes.toTask takes the zone as its id string, such as "Europe/Paris".
    return Notes.toTask(it, at = at, zone = zone.id)
}

/**
 * Commits the note as a task, on [day] when one was picked, marks the page finished and
 * reports the note together with the task made from it.
 */
private fun saveNote(
    actions: NoteActions,
    zone: ZoneId,
    title: androidx.compose.runtime.MutableState<String>,
    draft: NoteDraft,
    id: String,
    folder: String,
    latest: State<PlanItem?>,
    base: MutableState<PlanItem?>,
    added: MutableState<List<PeopleFiles.Ref>>,
    finished: MutableState<Boolean>,
    day: LocalDate?,
) {
    // When current yields no item, nothing is committed, marked finished or reported. It must be
    // read before commit runs, since the report needs the pre-commit state.
    val item = current(title, draft, id, folder, latest, base, added) ?: return
    // With no day picked, at stays null and the task gets no placement. The commit and the
    // reported task share this one value, so they agree.
    val at = day?.let { PlanWhen.write(it, null, zone) }
    commit(id, folder, actions, title, draft, base, added, latest) { taskAt(at, zone, it) }
    // Set only after commit, so the early return above leaves the page unfinished.
    setFinished(finished, true)
    // Report the note as it was before the commit, along with its task form.
    actions.madeTask(item, Notes.toTask(item, at = at, zone = zone.id))
}

/** A folder icon followed by the folder's name. */
@Composable
private fun folderChipContent(name: String) {
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description keeps the icon out of accessibility output; the name beside it
        // carries the meaning.
        Icon(
            Icons.Outlined.Folder,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        AppText(
            text = name,
            modifier = Modifier.padding(start = 5.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Types the form onto [there] against [from] and passes the result to [then]. */
private fun commitOnto(
    from: PlanItem,
    id: String,
    title: String,
    text: String,
    added: List<PeopleFiles.Ref>,
    folder: String,
    then: (PlanItem) -> PlanItem,
    there: PlanItem,
) = then(typedOnto(there, from, id, title, text, added, folder))

/** Hands back [it] unchanged. */
private fun keepItem(it: PlanItem) = it
