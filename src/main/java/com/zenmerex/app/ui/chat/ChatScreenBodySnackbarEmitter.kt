/*
 * Shows each string from the flow as a snackbar and suspends until it is dismissed, so messages
 * appear one at a time.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenBodySnackbarEmitter(
    private val snackbar: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}
