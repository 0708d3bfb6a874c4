/*
 * Callback that takes a source string and passes it to openForwardSource, together with the
 * client, the coroutine scope, both open callbacks and the snackbar host captured at construction.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.SnackbarHostState

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

private class OpenForwardSourceAction(
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val openChatById: (String) -> Unit,
    private val onOpenSession: (String) -> Unit,
    private val snackbar: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(source: String) {
        openForwardSource(client, scope, openChatById, onOpenSession, snackbar, source)
    }
}
