package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.plans.PlanByline
import java.time.LocalDate

// --- Карточки ---------------------------------------------------------------

@Composable
private fun NoteCardContent(n: PlanItem, today: LocalDate) {
    Column(
        Modifier
            .padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // Weight gives the title the row width left after the pin, so long titles wrap instead
            // of pushing the icon out.
            AppText(
                n.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(
                Icons.Outlined.PushPin, contentDescription = "Закреплена",
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 4.dp).size(16.dp),
            )
        }
        // A file note whose file is null yields a null preview, so the card shows no preview line.
        val preview = if (Notes.isFile(n)) {
            n.file?.let {
                "${NoteFiles.typeWord(it)} · ${formatBytes(it.size)}"
            }
        } else {
            Notes.cardText(n)
        }
        preview?.let {
            AppText(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Takes all leftover height so the byline sits at the bottom of the card, and the 10 dp
        // minimum keeps a gap even when the text fills the card.
        Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
        // Компактная строка «автор · когда» прижата к низу карточки.
        PlanByline(n, today)
    }
}

/** Перенести заметку в папку to. */
private fun moveTo(to: String?, it: PlanItem?): PlanItem? = it?.let { Notes.moved(it, to) }

/** Перенести заметку в ту же папку, что и item. */
private fun moveToFolderOf(item: PlanItem, it: PlanItem?): PlanItem? = it?.let { Notes.moved(it, item.folder) }

/** Перенести заметку в корень (folder == null). */
private fun moveToRoot(it: PlanItem?): PlanItem? = it?.let { Notes.moved(it, null) }

/**
 * Only isClient changes; a null note stays null.
 */
private fun withFlagOn(it: PlanItem?): PlanItem? = it?.copy(isClient = true)

private fun withFlagOff(it: PlanItem?): PlanItem? = it?.copy(isClient = false)

/**
 * Only a note with no folder is moved into f; a note already in a folder comes back unchanged, and
 * null stays null.
 */
private fun moveIntoFolderIfUnfiled(f: PlanItem, it: PlanItem?): PlanItem? =
    it?.let { if (it.folder == null) Notes.moved(it, f.id) else it }
