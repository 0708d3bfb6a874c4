package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.FileDrop
import com.zenmerex.app.ui.chat.attachmentDrop
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.people.PeoplePicker
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Detail pane: an empty hint when nothing is open, otherwise the file page or the note page. */
@Composable
private fun NotesScreenPage(
    client: HappierClient,
    picker: PeoplePicker,
    fileActions: NoteFileActions,
    folders: Map<String, PlanItem>,
    today: LocalDate?,
    noteActions: NoteActions,
    folder: PlanItem?,
    stored: State<Map<String, SealedKvItems.Stored<PlanItem>>>,
    newIn: MutableState<String>,
    id: String?,
    pageModifier: Modifier,
    back: () -> Unit,
) {
        if (id == null) {
            Box(pageModifier.padding(20.dp), contentAlignment = Alignment.Center) {
                // With a folder open, the hint only asks for a choice. Without one, it also points
                // to the «+» button.
                if (folder != null) EmptyState(Icons.AutoMirrored.Outlined.StickyNote2, "Здесь откроется заметка", "Выберите заметку или файл слева.")
                else EmptyState(Icons.AutoMirrored.Outlined.StickyNote2, "Выберите заметку или файл слева",
                    "Или начните новую — кнопкой «+».")
            }
            return
        }
        // strip the "new:" prefix to get the stored id
        val realId = id.removePrefix("new:")
        // Archived items and non-entries give null here, so such an id opens an empty note page
        // rather than its old content.
        val note = stored.value[realId]?.item?.takeIf { Notes.isEntry(it) && !it.archived }
        // Keyed on the id without the "new:" prefix, so a draft keeps its page state once it is
        // saved under the same id, while switching to another note resets all remembered state.
        key(realId) {
            if (note != null && Notes.isFile(note)) {
                NoteFilePage(client, note, picker.opened, fileActions, back, pageModifier)
            } else {
                // Whenever a note id is open and it is not a file, today must already be set,
                // because a null value throws here.
                NotePage(client, note, realId, newIn.value, folders, today!!, noteActions, back, pageModifier)
            }
        }
    }

/** List pane: accepts dropped attachments and shows the header and the note list under the bars. */
@Composable
private fun NotesScreenListPage(
    client: HappierClient,
    scope: CoroutineScope,
    picker: PeoplePicker,
    folderId: MutableState<String?>,
    putting: MutableState<List<String>>,
    notice: MutableState<String?>,
    folder: PlanItem?,
    query: MutableState<String>,
    onBack: () -> Unit,
    plus: MutableState<Boolean>,
    newIn: MutableState<String>,
    openId: MutableState<String?>,
    naming: MutableState<Naming?>,
    folderMenu: MutableState<Boolean>,
    removing: MutableState<PlanItem?>,
    folderList: List<Notes.Folder>,
    anything: Boolean,
    loaded: State<Boolean>,
    shelf: Notes.Shelf,
    today: LocalDate?,
    folders: Map<String, PlanItem>,
    waiting: State<Int>,
    viewing: MutableState<PlanItem?>,
    listModifier: Modifier,
) {
    // Kept across recompositions, so the list's scroll position survives updates.
    val list = rememberLazyListState()
    // the desktop layout is always used here
    val desktop = true
    UnderBars(
        attachmentDrop(
            listModifier.statusBarsPadding(),
            remember(client, scope, picker, folderId) {
                { sources: List<AttachmentSource>, flag: Boolean ->
                    listSelectionChanged(client, scope, picker, folderId, putting, notice, sources, flag)
                }
            },
            remember { { text: String -> noticeChanged(notice, text) } },
            remember { { state: FileDrop.State -> fileDropped(state) } },
        ),
        { listHeader(folder, folderId, query, onBack, plus, newIn, openId, picker, naming, folderMenu, removing) },
    ) {
        listBody(list, folder, folderList, anything, query, loaded, newIn, folderId, openId, shelf,
            picker, today, folders, waiting, desktop, putting, notice, viewing)
    }
}

/** Uploads the given sources from the spool into the current folder, tracking the names being put. */
private fun putSpooledFiles(
    client: HappierClient,
    scope: CoroutineScope,
    folderId: MutableState<String?>,
    putting: MutableState<List<String>>,
    notice: MutableState<String?>,
    sources: List<AttachmentSource>,
    spool: File,
) {
    // The folder is read once, at drop time. Each name is added when its upload starts and removed
    // when it ends; list subtraction drops only the first match, so two uploads with the same name
    // are tracked separately.
    putFiles(
        client,
        scope,
        sources,
        spool,
        folderId.value,
        { name -> putting.value = putting.value + name },
        { name -> putting.value = putting.value - name },
        { notice.value = it },
    )
}

private fun updatePlanSoon(client: HappierClient, scope: CoroutineScope, id: String, change: (PlanItem) -> PlanItem) {
    client.plans.updateSoon(id, scope, change)
}
