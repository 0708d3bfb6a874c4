/*
 * Swallows every pointer event by consuming all its changes in an endless loop, so gestures never
 * reach handlers beneath.
 */
package com.zenmerex.app.ui.video

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handler de gestos que **consume** todo evento del puntero.
 */
object PointerEventConsumer : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Exits only when the pointer input coroutine is cancelled.
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
