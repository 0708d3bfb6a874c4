package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.FileDrop
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.people.PeoplePicker
import kotlinx.coroutines.CoroutineScope

internal object NotesScreenKt {

    // Marks the file as removed while keeping the rest of the item unchanged.
    private fun removedCopy(item: PlanItem?): PlanItem? = item?.copy(removed = true)

    // Uploads the picked sources into the current folder, tracking each upload in `putting` while it runs.
    private fun filesPicked(
        client: HappierClient,
        scope: CoroutineScope,
        picker: PeoplePicker,
        folderId: MutableState<String?>,
        putting: MutableState<List<String>>,
        notice: MutableState<String?>,
    ): (List<AttachmentSource>, Boolean) -> Unit = { sources, _ ->
        putFiles(
            client,
            scope,
            sources,
            picker.spool,
            folderId.value,
            { putting.value = putting.value + it },
            { putting.value = putting.value - it },
            { notice.value = it },
        )
    }

    /**
     * Each call replaces any earlier notice rather than queueing it.
     */
    private fun noticeShown(notice: MutableState<String?>): (String) -> Unit = { notice.value = it }

    /**
     * Drop state changes are accepted but deliberately have no effect.
     */
    private val dropStateIgnored: (FileDrop.State) -> Unit = {}

    @Composable
    private fun ColumnScope.newNoteMenuItems(
        newIn: MutableState<String?>,
        folderId: MutableState<String?>,
        openId: MutableState<String?>,
        folder: PlanItem?,
        picker: PeoplePicker,
        plus: MutableState<Boolean>,
        naming: MutableState<Naming?>,
    ) {
        // Each item closes its menu by clearing its flag before acting, so the menu does not stay
        // open over what comes next.
        DropdownMenuItem(text = { Text("New note") }, onClick = {
            plus.value = false
            newNote(folderId, newIn, openId)
        }, leadingIcon = { Icon(Icons.Default.Create, contentDescription = null) })
        // Offered only at top level, so folders cannot be nested from this menu. NewFolder(null)
        // names a folder with no parent.
        if (folder == null) DropdownMenuItem(text = { Text("New folder") }, onClick = {
            plus.value = false
            naming.value = Naming.NewFolder(null)
        }, leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) })
        // Only opens the picker; the picked files are not handled in this click.
        DropdownMenuItem(
            text = { Text("Upload file") },
            onClick = {
                plus.value = false
                picker.pickFiles()
            },
            leadingIcon = { Icon(Icons.Default.AddCircle, contentDescription = null) },
        )
    }

    /**
     * Items for a folder row's own menu, which closes via `folderMenu`.
     */
    @Composable
    private fun ColumnScope.folderRowMenuItems(
        folder: PlanItem,
        folderMenu: MutableState<Boolean>,
        naming: MutableState<Naming?>,
        removing: MutableState<PlanItem?>,
    ) {
        DropdownMenuItem(text = { Text("Rename") }, onClick = {
            folderMenu.value = false
            naming.value = Naming.Rename(folder)
        }, leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) })
        // Only records the folder in `removing`; nothing is removed from this click itself.
        DropdownMenuItem(text = { Text("Remove") }, onClick = {
            folderMenu.value = false
            removing.value = folder
        }, leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) })
    }
}
