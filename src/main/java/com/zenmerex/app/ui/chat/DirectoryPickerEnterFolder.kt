/*
 * Opens a folder in the picker by writing the entry's path into the shared path state when invoked
 * as a click handler.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.HappierClient

/** Переход в выбранный подкаталог. */
internal class DirectoryPickerEnterFolder(
    private val entry: HappierClient.RemoteEntry,
    private val pathState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        pathState.value = entry.path
    }
}
