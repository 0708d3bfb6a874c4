/*
 * Deletes a group session through the client; on success it closes the leave confirmation and
 * calls onGone, and on failure it stores an error text.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

class LeaveGroupAction internal constructor(
    private val client: HappierClient,
    private val sessionId: String,
    private val onGone: () -> Unit,
    private val confirmLeave: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<String?>
) {
    suspend fun run() {
        runCatching {
            client.deleteSession(sessionId)
        }.onSuccess {
            confirmLeave.value = false
            onGone()
        }.onFailure {
            error.value = ErrorText.of(it, "Не удалилось")
        }
        // Reached after either branch unless onGone or ErrorText.of throws, clearing the busy
        // marker.
        busy.value = null
    }
}
