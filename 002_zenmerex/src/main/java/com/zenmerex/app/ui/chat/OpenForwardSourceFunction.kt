/*
 * Makes openForwardSource callable with just the source string. The client, coroutine scope,
 * snackbar and two open callbacks are captured up front; the chat id passed to one callback may be
 * null, but the session id passed to the other may not.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.SnackbarHostState

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

private class OpenForwardSourceFunction(
    val client: HappierClient,
    val scope: CoroutineScope,
    val openChatById: (chatId: String?) -> Unit,
    val onOpenSession: (sessionId: String) -> Unit,
    val snackbar: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(source: String) {
        openForwardSource(
            client, scope, openChatById, onOpenSession, snackbar,
            source,
        )
    }
}
