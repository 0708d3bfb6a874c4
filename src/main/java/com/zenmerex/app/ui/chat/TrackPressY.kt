/*
 * Suspends until the first pointer down and records its y position in pressY.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun AwaitPointerEventScope.trackPressY(pressY: MutableFloatState) {
    // The Initial pass with requireUnconsumed false sees the press before child handlers, even if
    // already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    pressY.floatValue = down.position.y
}
