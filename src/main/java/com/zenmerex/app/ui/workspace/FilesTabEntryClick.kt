/*
 * Handles a click on a listing entry: directories set the shared path state, and files go to
 * onOpenFile with their path and size.
 */
package com.zenmerex.app.ui.workspace

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.sync.HappierClient

internal class FilesTabEntryClick(
    private val entry: HappierClient.FsEntry,
    private val onOpenFile: (String, Long) -> Unit,
    private val path: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (entry.isDir) {
            path.value = entry.path
        } else {
            onOpenFile(entry.path, entry.size)
        }
    }
}
