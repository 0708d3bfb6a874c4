/*
 * Lets a plain click callback run the suspending ChatMuteUpdateAction by launching it in the given
 * coroutine scope. invoke returns at once without waiting for the update.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChatMuteLauncher(
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val session: SessionInfo,
    private val muted: Boolean,
    private val errorText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Each call launches a new coroutine, so several quick taps send several updates.
        scope.launch {
            ChatMuteUpdateAction(client, session, muted, errorText)()
        }
    }
}
