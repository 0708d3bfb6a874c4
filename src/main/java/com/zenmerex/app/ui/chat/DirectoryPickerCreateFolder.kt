/*
 * Creates the target folder on a remote machine through the client and stores the outcome in the
 * picker's shared states. Whether the call succeeds or throws, pathState becomes target. Success
 * also raises the reload counter, and failure sets an error message instead.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/** Создание папки target; при ошибке путь всё равно выставляется, а пользователь получает пояснение. */
private class DirectoryPickerCreateFolder(
    private val client: HappierClient,
    private val mid: String,
    private val target: String,
    private val pathState: MutableState<String?>,
    private val reloadState: MutableState<Int>,
    private val errorState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching sends any exception from createDirectory to the failure branch, so invoke
        // itself does not throw.
        scope.runCatching { client.createDirectory(mid, target) }
            .onSuccess {
                pathState.value = target
                // Raising the counter, for example from 3 to 4, gives readers of reloadState a new
                // value to observe.
                reloadState.value = reloadState.value + 1
            }
            .onFailure {
                pathState.value = target
                errorState.value = "Папка будет создана при запуске чата"
            }
    }
}
