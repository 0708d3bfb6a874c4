package com.zenmerex.app.ui.notes

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ListDetail
import com.zenmerex.app.ui.people.PeoplePicker
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Composable body of the notes screen (wide and narrow layouts, picture viewer) and
// the small callbacks for folder and file naming, removal and moving.
// Declared elsewhere in NotesScreen.kt and used here:
//   private fun withExtensionOf(name: String, old: String): String
//   fun moveTo(client: HappierClient, scope: CoroutineScope, moving: MutableState<PlanItem?>, folders: Map<String, PlanItem>, undo: MutableState<Undo?>, item: PlanItem, to: String)
//   fun removeFolder(all: List<PlanItem>, client: HappierClient, scope: CoroutineScope, folderId: MutableState<String?>, undo: MutableState<Undo?>, f: PlanItem)
//   fun notesTransition(scope: AnimatedContentTransitionScope<String?>): ContentTransform
//   the panes notesListPane, notesDetailPane and notesContentPane
private object NotesScreenKt {
    @Composable
    private fun notesScreenContent(
        wide: Boolean,
        width: Dp,
        client: HappierClient,
        scope: kotlinx.coroutines.CoroutineScope,
        picker: PeoplePicker,
        folderId: MutableState<String?>,
        putting: MutableState<Boolean>,
        notice: MutableState<String?>,
        current: PlanItem?,
        query: MutableState<String>,
        onBack: () -> Unit,
        plus: MutableState<Boolean>,
        newIn: MutableState<String?>,
        openId: MutableState<String?>,
        naming: MutableState<Naming?>,
        folderMenu: MutableState<PlanItem?>,
        removing: MutableState<PlanItem?>,
        folderList: List<PlanItem>,
        anything: Boolean,
        loaded: androidx.compose.runtime.State<Boolean>,
        shelf: Notes.Shelf,
        today: LocalDate,
        folders: Map<String, PlanItem>,
        waiting: State<Boolean>,
        fileActions: NoteFileActions,
        noteActions: NoteActions,
        stored: State<Long>,
        viewing: MutableState<PlanItem?>,
    ) {
        if (wide) {
            ListDetail(
                width,
                Modifier.fillMaxSize(),
                { m ->
                    notesListPane(
                        client, scope, picker, folderId, putting, notice, current, query, onBack,
                        plus, newIn, openId, naming, folderMenu, removing, folderList, anything,
                        loaded, shelf, today, folders, waiting, viewing, m,
                    )
                },
                { m ->
                    notesDetailPane(
                        openId, client, picker, fileActions, folders, today, noteActions, current,
                        stored, newIn, m,
                    )
                },
            )
        } else {
            // A phone keeps its one pane at a time, a note taking the place of the list.
            val shown = openId.value
            // Keyed on the open id. Null shows the list, and a change of id animates between
            // panes.
            AnimatedContent(
                targetState = shown,
                transitionSpec = { notesTransition(this) },
                label = "notes",
            ) { id ->
                notesContentPane(
                    client, scope, picker, folderId, openId, fileActions, folders, today,
                    noteActions, putting, notice, current, query, onBack, plus, newIn, naming,
                    folderMenu, removing, folderList, anything, loaded, shelf, waiting, stored,
                    viewing, this, id,
                )
            }
        }
        // Drawn after either layout so the viewer covers the whole screen. Entries without a file
        // open nothing, and a note with no folder, or one not in the map, falls back to the
        // default title.
        viewing.value?.let { item ->
            item.file?.let { file ->
                PictureViewer(
                    client = client,
                    file = file,
                    opened = picker.opened,
                    title = item.title,
                    folderTitle = folders[item.folder.orEmpty()]?.title ?: "Заметки",
                    onClose = { viewing.value = null },
                )
            }
        }
    }

    // Checks the name typed for a new folder.
    private fun folderNameProblem(all: List<PlanItem>, it: String): String? =
        Notes.folderNameProblem(it, all)

    // Creating a folder is its own sheet so it can be the destination of a move just
    // by being made — land the entry in whatever comes from it.
    private fun createFolder(
        client: HappierClient,
        scope: CoroutineScope,
        n: Naming,
        naming: MutableState<Naming?>,
        moving: MutableState<PlanItem?>,
        folders: Map<String, PlanItem>,
        undo: MutableState<Undo?>,
        query: MutableState<String>,
        folderId: MutableState<String?>,
        value: String,
    ) {
        // The sheet closes before the save is queued, so a second confirm cannot create a second
        // folder from the same sheet.
        naming.value = null
        val folderItem = Notes.newFolder(value)
        client.plans.saveSoon(folderItem, scope)
        // Only valid for a NewFolder naming; any other kind throws here. A non-null entry means
        // the sheet was opened from the move picker.
        val then = (n as Naming.NewFolder).moving
        // A pending move lands the entry in the new folder by its fresh id. Otherwise the search
        // is cleared and the new folder is opened.
        if (then != null) moveTo(client, scope, moving, folders, undo, then, folderItem.id) else {
            query.value = ""
            folderId.value = folderItem.id
        }
    }

    // Checks a folder's new name, leaving the folder itself out of the clash check.
    private fun renamedFolderProblem(all: List<PlanItem>, n: Naming, it: String): String? =
        Notes.folderNameProblem(it, all, (n as Naming.Rename).folder.id)

    private fun renameFolder(
        client: HappierClient,
        n: Naming,
        scope: CoroutineScope,
        naming: MutableState<Naming?>,
        name: String,
    ) {
        naming.value = null
        // Only valid for a Rename naming. The update works on the folder as it is when applied, so
        // other fields changed meanwhile are kept.
        client.plans.updateSoon((n as Naming.Rename).folder.id, scope) { it?.copy(title = name) }
    }

    /**
     * Blank means empty or only whitespace. Length counts UTF-16 chars, so 120 passes and 121
     * fails. The text is not trimmed before either check.
     */
    private fun fileNameProblem(it: String): String? = when {
        it.isBlank() -> "Впишите название"
        it.length > 120 -> "Не длиннее 120 знаков"
        else -> null
    }

    // Renames a file entry; the stored file keeps its old extension under the new name.
    private fun renameFile(
        client: HappierClient,
        n: Naming,
        scope: CoroutineScope,
        naming: MutableState<Naming?>,
        name: String,
    ) {
        naming.value = null
        // Only valid for a File naming. The title takes the name exactly as typed, while the
        // stored file name goes through withExtensionOf. An entry with no file keeps file null,
        // and a vanished entry stays null.
        client.plans.updateSoon((n as Naming.File).file.id, scope) { now ->
            now?.copy(
                title = name,
                file = now.file?.let { f -> f.copy(name = withExtensionOf(name, f.name)) },
            )
        }
    }

    private fun confirmRemoveFolder(
        f: PlanItem,
        all: List<PlanItem>,
        client: HappierClient,
        scope: CoroutineScope,
        folderId: MutableState<String?>,
        undo: MutableState<Undo?>,
    ) {
        removeFolder(all, client, scope, folderId, undo, f)
    }

    private fun moveToAction(
        item: PlanItem,
        client: HappierClient,
        scope: CoroutineScope,
        moving: MutableState<PlanItem?>,
        folders: Map<String, PlanItem>,
        undo: MutableState<Undo?>,
        to: String,
    ) = moveTo(client, scope, moving, folders, undo, item, to)

    // Leaves the move picker for the new-folder sheet, which then moves the entry there.
    private fun newFolderForMove(
        item: PlanItem,
        moving: MutableState<PlanItem?>,
        naming: MutableState<Naming?>,
    ) {
        // The picker is closed first so only one sheet is up. The entry travels inside NewFolder
        // to finish the move once the folder exists.
        moving.value = null
        naming.value = Naming.NewFolder(item)
    }
}
