/*
 * Clears the extra message actions on every right-button press and lets each event pass on
 * unchanged.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.closeExtrasOnRightPress(
    extras: MutableState<List<MessageAction>>,
) {
    // The loop has no exit of its own; it ends only when the surrounding coroutine is cancelled.
    while (true) {
        // Initial-проход, событие не consume — оно идёт дальше по дереву.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.rightPress()) extras.value = emptyList()
    }
}
