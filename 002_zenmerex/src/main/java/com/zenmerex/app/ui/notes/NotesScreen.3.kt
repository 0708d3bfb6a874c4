package com.zenmerex.app.ui.notes

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Undo
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.plans.undoTo
import java.time.LocalDate
import java.util.UUID

@Composable
private fun NoteCard(
    n: PlanItem,
    today: LocalDate,
    selected: Boolean,
    modifier: Modifier,
    onOpen: () -> Unit,
) {
    // A selected card is tinted slightly towards the primary color.
    val bg = if (selected)
        androidx.compose.ui.graphics.lerp(cardColor(), MaterialTheme.colorScheme.primary, 0.12f)
    else cardColor()
    CardSurface(modifier, contentColor = bg, onClick = onOpen) {
        NoteCardContent(n, today)
    }
}

/** State of the notes screen shared by its handlers. */
private class NotesState(
    val stored: State<Map<String, SealedKvItems.Stored<PlanItem>>>,
    val loaded: State<Boolean>,
    val waiting: State<Int>,
    val query: MutableState<String?>,
    val folderId: MutableState<String?>,
    val openId: MutableState<String?>,
    val newIn: MutableState<String?>,
    val undo: MutableState<Undo?>,
    val notice: MutableState<String?>,
    val plus: MutableState<Boolean>,
    val folderMenu: MutableState<Boolean>,
    val naming: MutableState<Naming?>,
    val removing: MutableState<PlanItem?>,
    val moving: MutableState<PlanItem?>,
    val viewing: MutableState<PlanItem?>,
    val putting: MutableState<List<String>>,
)

private fun NotesState.close() {
    openId.value = null
}

private fun NotesState.newNote() {
    newIn.value = folderId.value
    // A fresh random id each time keeps a new note from reusing an earlier draft's id.
    openId.value = "new:${UUID.randomUUID()}"
}

private fun NotesState.open(item: PlanItem) {
    // Image files open in the viewer instead of the editor.
    if (Notes.isFile(item)) {
        // Files with no file reference, and files of other kinds, fall through to the editor.
        val k = item.file?.let { NoteFiles.kindOf(it) }
        if (k == NoteFiles.Kind.Image) {
            viewing.value = item
            return
        }
    }
    openId.value = item.id
}

private fun NotesState.moveTo(
    client: HappierClient,
    scope: kotlinx.coroutines.CoroutineScope,
    folders: Map<String, PlanItem>,
    item: PlanItem,
    to: String?,
) {
    moving.value = null
    // Moving into the current folder does nothing and offers no undo.
    if (item.folder == to) return
    client.plans.updateSoon(item.id, scope) { it.moveToItemUpdate(to) }
    // A null target is the top level, labelled as the root notes list.
    val where = to?.let { folders[it]?.title }?.let { "в «$it»" } ?: "в «Заметки»"
    undo.value = Undo("«${item.title}» — $where", "Отменить", {
        // The undo is built from the item as it was before the move.
        client.plans.updateSoon(item.id, scope) { it.moveToUndoUpdate(item) }
    })
}

private fun NotesState.removeFolder(
    all: List<PlanItem>,
    client: HappierClient,
    scope: kotlinx.coroutines.CoroutineScope,
    f: PlanItem,
) {
    // The ids are captured now, so the undo restores exactly these items even if folder contents
    // change before it runs.
    val inside = Notes.outOf(f.id, all).map { it.id }
    inside.forEach { id ->
        client.plans.updateSoon(id, scope) { it.removeFolderItemUpdate() }
    }
    client.plans.updateSoon(f.id, scope) { it.removeFolderUpdate() }
    // If the removed folder is the one on screen, fall back to the top level so the view does not
    // point at a removed folder.
    if (folderId.value == f.id) folderId.value = null
    undo.value = Undo("Папка «${f.title}» удалена", "Вернуть", {
        // The undo restores the folder before its items, and each item is tied back to this
        // folder.
        client.plans.updateSoon(f.id, scope) { it.restoreFolderUpdate() }
        inside.forEach { id ->
            client.plans.updateSoon(id, scope) { it.restoreFileUpdate(f) }
        }
    })
}

private fun NotesState.removeFile(
    client: HappierClient,
    scope: kotlinx.coroutines.CoroutineScope,
    item: PlanItem,
) {
    // Close the editor first if it is showing the file being removed.
    if (openId.value == item.id) close()
    client.plans.updateSoon(item.id, scope) { it.removeFileUpdate() }
    undo.value = Undo(
        "Файл «${item.title}» удалён",
        "Вернуть",
        undoTo(client, item, scope),
    )
}
