/*
 * Renders one row of the directory picker's lazy list. The entry's folder flag decides the row
 * type: a folder row navigates into the folder, and a file row reports the file to onPick. Both
 * click handlers are remembered objects that share the caller's path and machine id states.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.RowDivider

/** Строка текущего каталога: папки можно открыть, файлы выбрать. */
private class DirectoryPickerItemContent(
    private val items: List<Any?>,
    private val onPick: (String, String) -> Unit,
    private val pathState: MutableState<String?>,
    private val machineIdState: MutableState<String?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items is cast to RemoteEntry, so any other element type throws
        // ClassCastException here.
        val e = items[index] as HappierClient.RemoteEntry
        // The first row gets no divider, so dividers appear only between rows.
        if (index > 0) RowDivider(withStartIndent = true)
        if (e.folder) {
            ItemRow(
                title = e.name,
                leadingIcon = Icons.Outlined.Folder,
                onClick = remember(e) { DirectoryPickerEnterFolder(e, pathState) }
            )
        } else {
            ItemRow(
                title = e.name,
                leadingIcon = Icons.AutoMirrored.Outlined.InsertDriveFile,
                onClick = remember(onPick, e) {
                    DirectoryPickerSelectEntry(machineIdState, onPick, e)
                }
            )
        }
    }
}
