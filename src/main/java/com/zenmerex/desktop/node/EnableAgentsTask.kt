/*
 * Asks the container to enable agents here and marks them on, or puts the failure's text into
 * error instead.
 */
package com.zenmerex.desktop.node

import androidx.compose.runtime.MutableState
import com.zenmerex.desktop.DesktopContainer

suspend fun enableAgentsTask(
    container: DesktopContainer,
    on: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        container.enableAgentsHere()
        on.value = true
    } catch (e: Exception) {
        // An exception without a message shows its class name, such as "IOException".
        error.value = e.message ?: e.javaClass.simpleName
    } finally {
        // Busy is cleared after success and failure alike.
        busy.value = false
    }
}
