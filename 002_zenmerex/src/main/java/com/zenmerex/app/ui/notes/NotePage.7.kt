package com.zenmerex.app.ui.notes

import android.net.Uri
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.FileDrop
import com.zenmerex.app.ui.chat.PictureLine
import com.zenmerex.app.ui.people.PeoplePicker
import com.zenmerex.app.ui.plans.PlanByline
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Editor toolbar; its done action drops focus and hides the keyboard. */
@Composable
private fun NoteToolbarRow(
    tools: NoteTools,
    draft: NoteDraft,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
) {
    // Keyed on both handles so NoteToolbar keeps the same callback until one of them changes.
    val done: () -> Unit = remember(focusManager, keyboard) {
        {
            focusManager.clearFocus()
            // With no keyboard controller, only focus is cleared.
            keyboard?.hide()
        }
    }
    NoteToolbar(tools, draft.marks(), done)
}

/** Header byline: the same full line plan rows use, followed by a chip that
 *  opens the note's folder. */
@Composable
private fun FlowRowScope.NoteByline(
    shown: PlanItem,
    today: LocalDate,
    folders: Map<String, PlanItem>,
    actions: NoteActions,
) {
    PlanByline(shown, today)
    // The chip appears only when the note has a folder in the map.
    Notes.folderOf(shown, folders)?.let { folder ->
        // One click handler per action set and folder, kept across recompositions.
        val openFolder = remember(actions, folder) {
            { actions.openFolder(folder.id) }
        }
        FolderChip(folder.title, openFolder)
    }
}

/** One attached picture: the thumbnail when the blob is among the known
 *  pictures, otherwise a "нет файла" line so a dangling markdown link stays
 *  visibly broken. */
@Composable
private fun PictureItem(
    pictures: List<PeopleFiles.Ref>,
    picture: @Composable (PeopleFiles.Ref, Modifier) -> Unit,
    url: String,
    m: Modifier,
) {
    val blob = NoteMarkdown.blobOf(url)
    // A URL that NoteMarkdown.blobOf cannot read, or whose blob matches no known picture, leaves
    // ref null and falls through to the broken-file line.
    val ref = blob?.let { b -> pictures.firstOrNull { it.blob == b } }
    if (ref != null) picture(ref, m) else PictureLine(
        url.substringAfterLast('/'),
        "нет файла",
        true,
    )
}

/** Toggles the task at [target] in the note text; null when there is no note or no text. */
private fun PlanItem?.toggleTask(target: Int): PlanItem? {
    val item = this ?: return null
    // A note with no text is left unchanged rather than given an empty body.
    val body = item.text ?: return null
    return item.copy(text = NoteMarkdown.toggleTask(body, target))
}

private fun toggleTaskAt(actions: NoteActions, id: String, at: Int) {
    // The toggle runs on the item that update hands in, not on a copy taken here.
    actions.update(id) { there -> there.toggleTask(at) }
}

/** Picked sources are only added while the note is being edited. */
private fun PeoplePicker.spoolWhenFresh(
    editing: MutableState<Boolean>,
    scope: CoroutineScope,
    actions: NoteActions,
    draft: NoteDraft,
    client: HappierClient,
    added: MutableState<List<PeopleFiles.Ref>>,
    edits: MutableIntState,
    sources: List<Uri>,
    single: Boolean,
) {
    if (editing.value) {
        putPictures(
            scope, actions, draft, client, added, edits,
            sources, spool,
        )
    }
}

/** Drop state changes need no handling here. */
private fun FileDrop.State.thrown() {
}

private fun setTitle(title: MutableState<String>, s: String) {
    title.value = s
}

private fun openFullScreen(fullScreen: MutableState<PeopleFiles.Ref?>, ref: PeopleFiles.Ref) {
    fullScreen.value = ref
}
