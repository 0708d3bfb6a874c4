/*
 * Loops forever over pointer events and runs the callback on every secondary-button press; only
 * cancelling the coroutine stops it.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/** Правый клик мыши (secondary): поглощает изменения события и вызывает [action]. */
internal suspend fun AwaitPointerEventScope.awaitSecondaryClick(action: () -> Unit) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // Marks the press as consumed so other pointer handlers that check consumption skip
            // it.
            event.changes.forEach { it.consume() }
            action()
        }
    }
}
