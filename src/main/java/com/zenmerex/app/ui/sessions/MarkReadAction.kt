/*
 * A no-argument callback that marks one session as read through the client on a launched
 * coroutine. It returns immediately, and any failure sets the shared error text instead of
 * propagating.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MarkReadAction(
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val session: SessionInfo,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                client.setReadState(session.id, true)
            }.onFailure {
                error.value = ErrorText.of(it)
            }
        }
    }
}
