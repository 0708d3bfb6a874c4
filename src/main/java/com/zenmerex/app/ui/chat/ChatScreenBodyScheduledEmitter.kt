/*
 * Collects scheduled-send events and shows each one as a long snackbar. The snackbar shows the
 * send-time label from MessageTime and a cancel action. Because showSnackbar suspends until the
 * snackbar is dismissed, the next event waits until then.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.zenmerex.app.core.model.MessageTime
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenBodyScheduledEmitter(
    private val snackbar: SnackbarHostState,
    private val controller: ChatController
) : FlowCollector<ChatController.ScheduledSend> {
    override suspend fun emit(value: ChatController.ScheduledSend) {
        val result = snackbar.showSnackbar(
            message = "Отправится ${MessageTime.scheduleLabel(value.at)}",
            actionLabel = "Отменить",
            duration = SnackbarDuration.Long
        )
        // Only a tap on the action undoes the send. A timeout or a swipe leaves it scheduled.
        if (result == SnackbarResult.ActionPerformed) controller.undoScheduled(value)
    }
}
