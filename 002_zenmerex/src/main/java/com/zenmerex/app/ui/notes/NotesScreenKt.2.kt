package com.zenmerex.app.ui.notes

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.kv.SealedKvItems.Stored
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ClearOfBars
import com.zenmerex.app.ui.common.Undo
import com.zenmerex.app.ui.common.depthTransition
import com.zenmerex.app.ui.people.PeoplePicker
import com.zenmerex.app.ui.plans.undoTo
import com.zenmerex.app.ui.settings.SettingsPlatform
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate

/**
 * Deleting closes the note first, so the undo bar never sits over a page for an item that is gone.
 */
private fun undoDeleteNote(client: HappierClient, scope: CoroutineScope, openId: MutableState<String?>, undo: MutableState<Undo?>, before: PlanItem) {
    close(openId)
    // The undo action is built from the item as it was before deletion, so restoring brings back
    // its earlier title and text.
    setUndo(undo, Undo("Заметка «${before.title}» удалена", "Вернуть", undoTo(client, before, scope)))
}

// Offers to undo a note→task move by writing the note's own item back.
// The message names where the task landed: its date in Plans, or Plans without a date.
private fun undoMoveTask(today: LocalDate?, client: HappierClient, scope: kotlinx.coroutines.CoroutineScope, undo: MutableState<Undo?>, openId: MutableState<String?>, note: PlanItem, task: PlanItem) {
    close(openId)
    // today is only dereferenced when the task has a date, so callers may pass null for undated
    // tasks but must pass a date otherwise, or this throws.
    val where = if (task.at == null) "«Планы» → «Без даты»" else "«Планы», ${PlanTime.words(task, today!!)}"
    // Undo writes back the original note, not the task, so the note returns as it was.
    setUndo(undo, Undo("«${task.title}» теперь дело: $where", "Отменить", undoTo(client, note, scope)))
}

private fun startMovingItem(moving: MutableState<PlanItem?>, it: PlanItem) {
    setMoving(moving, it)
}

// Opening a folder closes the open note and clears the search.
private fun openFolder(query: MutableState<String>, folderId: MutableState<String?>, openId: MutableState<String?>, id: String) {
    close(openId)
    setQuery(query, "")
    setFolderId(folderId, id)
}

// Looks the note up by its key first, then by its title ignoring case; archived notes are skipped.
private fun openNoteByName(all: List<PlanItem>, stored: State<Map<String, Stored<PlanItem>>>, viewing: MutableState<PlanItem?>, openId: MutableState<String?>, notice: MutableState<String?>, which: String) {
    // A key hit that is archived or not a note entry falls through to the title search instead of
    // opening.
    val item = storedItems(stored)[which]?.item?.takeIf { Notes.isEntry(it) && !it.archived }
        ?: all.firstOrNull { Notes.isEntry(it) && !it.archived && it.title.equals(which, ignoreCase = true) }
    // A miss leaves the current view alone and shows a notice with the name as typed.
    if (item != null) open(viewing, openId, item) else setNotice(notice, "Нет заметки «$which»")
}

private fun shareNote(sharing: SettingsPlatform, note: PlanItem) {
    // A note with no text is shared as its title with an empty body.
    sharing.shareText(NoteMarkdown.forSharing(note.title, note.text.orEmpty()))
}

private fun setNoticeText(notice: MutableState<String?>, it: String) {
    setNotice(notice, it)
}

private fun startMovingEntry(moving: MutableState<PlanItem?>, it: PlanItem) {
    setMoving(moving, it)
}

private fun startNamingFile(naming: MutableState<Naming?>, it: PlanItem) {
    setNaming(naming, Naming.File(it))
}

private fun removeFileItem(client: HappierClient, scope: CoroutineScope, openId: MutableState<String?>, undo: MutableState<Undo?>, it: PlanItem) {
    removeFile(client, scope, openId, undo, it)
}

@Composable
private fun NotesListContent(
    client: HappierClient,
    scope: CoroutineScope,
    picker: PeoplePicker,
    folderId: MutableState<String?>,
    putting: MutableState<Boolean>,
    notice: MutableState<String?>,
    folder: PlanItem?,
    query: MutableState<String>,
    onBack: () -> Unit,
    plus: MutableState<Boolean>,
    newIn: MutableState<Boolean>,
    openId: MutableState<String?>,
    naming: MutableState<Naming?>,
    folderMenu: MutableState<Boolean>,
    removing: MutableState<PlanItem?>,
    folderList: List<PlanItem>,
    anything: Boolean,
    loaded: State<Map<String, Stored<PlanItem>>>,
    shelf: Notes.Shelf,
    today: LocalDate,
    folders: Map<String, PlanItem>,
    waiting: State<Boolean>,
    viewing: MutableState<PlanItem?>,
    modifier: Modifier,
) {
    ListPage(
        client, scope, picker, folderId, putting, notice, folder, query, onBack, plus, newIn,
        openId, naming, folderMenu, removing, folderList, anything, loaded, shelf, today, folders,
        waiting, viewing, modifier,
    )
}

@Composable
private fun NotesPageContent(openId: MutableState<String?>, client: HappierClient, picker: PeoplePicker, fileActions: NoteFileActions, folders: Map<String, PlanItem>, today: LocalDate, noteActions: NoteActions, folder: PlanItem?, stored: State<Map<String, Stored<PlanItem>>>, newIn: MutableState<Boolean>, modifier: Modifier) {
    val id = openIdValue(openId)
    // This page gets no closer, unlike the animated variant below.
    Page(
        client, picker, fileActions, folders, today, noteActions, folder, stored, newIn,
        id, modifier, null,
    )
}

// Opening a note moves forward in depth; returning to the list moves back.
private fun noteTransition(transition: AnimatedContentTransitionScope<String?>): ContentTransform =
    depthTransition(transition, transition.targetState != null)

@Composable
private fun NotesAnimatedContent(client: HappierClient, scope: CoroutineScope, picker: PeoplePicker, folderId: MutableState<String?>, openId: MutableState<String?>, fileActions: NoteFileActions, folders: Map<String, PlanItem>, today: LocalDate, noteActions: NoteActions, putting: MutableState<Boolean>, notice: MutableState<String?>, folder: PlanItem?, query: MutableState<String>, onBack: () -> Unit, plus: MutableState<Boolean>, newIn: MutableState<Boolean>, naming: MutableState<Naming?>, folderMenu: MutableState<Boolean>, removing: MutableState<PlanItem?>, folderList: List<PlanItem>, anything: Boolean, loaded: State<Map<String, Stored<PlanItem>>>, shelf: Notes.Shelf, waiting: State<Boolean>, stored: State<Map<String, Stored<PlanItem>>>, viewing: MutableState<PlanItem?>, animatedContent: AnimatedContentScope, id: String?) {
    // A null id means no note is open, so the list is shown; any id shows that note's page.
    if (id == null) {
        ListPage(
            client, scope, picker, folderId, putting, notice, folder, query, onBack, plus, newIn,
            openId, naming, folderMenu, removing, folderList, anything, loaded, shelf, today,
            folders, waiting, viewing, Modifier.fillMaxSize(),
        )
    } else {
        ClearOfBars {
            Page(
                client, picker, fileActions, folders, today, noteActions, folder, stored, newIn, id,
                Modifier.fillMaxSize(), remember(openId) { NoteCloser(openId) },
            )
        }
    }
}

// Closes the open note; remembered per openId state.
private class NoteCloser(private val openId: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        close(openId)
    }
}
