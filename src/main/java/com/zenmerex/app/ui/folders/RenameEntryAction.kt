/*
 * Renames a remote entry, bumping a reload counter on success or setting an error message on
 * failure.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

private class RenameEntryAction(
    private val client: HappierClient,
    private val mid: String,
    private val entry: HappierClient.FsEntry,
    private val name: String,
    private val reloadState: MutableIntState,
    private val errorState: MutableState<String?>
) {
    suspend operator fun invoke() {
        // The new path joins name onto the entry's parent, and if parent yields null the entry's
        // own path is the base.
        runCatching { client.fsRename(mid, entry.path, RemotePath.join(RemotePath.parent(entry.path) ?: entry.path, name)) }
            .onSuccess { reloadState.intValue += 1 }
            .onFailure {
                // The message ends with ErrorText's rendering of the caught exception.
                errorState.value = "Не удалось переименовать: ${ErrorText.of(it)}"
            }
    }
}
