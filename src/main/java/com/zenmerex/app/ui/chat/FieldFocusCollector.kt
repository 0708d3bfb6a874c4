package com.zenmerex.app.ui.chat

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Moves focus into the composer field on each emission, then acknowledges the request
 * through [ChatController.focusTaken].
 */
internal class FieldFocusCollector(
    private val scope: CoroutineScope,
    private val controller: ChatController,
    private val fieldFocus: FocusRequester,
) : FlowCollector<Unit> {

    /**
     * Focus errors are caught, so the acknowledgement below is still sent.
     */
    override suspend fun emit(value: Unit) {
        // A failed focus request is ignored.
        scope.runCatching { fieldFocus.requestFocus() }
        controller.focusTaken()
    }
}
