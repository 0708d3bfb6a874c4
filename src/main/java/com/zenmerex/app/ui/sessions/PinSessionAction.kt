/*
 * A no-argument callback that flips one session's pinned state through the client on a launched
 * coroutine. Failures are reported by setting the shared error text.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PinSessionAction(
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val session: SessionInfo,
    private val pins: State<Map<String, Long>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // pins.value is read when the coroutine runs, not when the action is built, so it sees
            // the map as it is at that moment.
            runCatching {
                // Toggles the pin: pin when not yet pinned, unpin otherwise.
                client.setPinned(session.id, !pins.value.containsKey(session.id))
            }.onFailure {
                error.value = ErrorText.of(it)
            }
        }
    }
}
