package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Initial pass, so the tap is seen before children handle it.
// Short + stationary = a deliberate tap, not a scroll.
internal suspend fun AwaitPointerEventScope.hideKeyboardOnTap(hide: () -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Null when the gesture is cancelled, and nothing is hidden then.
    val up = waitForUpOrCancellation(PointerEventPass.Initial) ?: return
    // A press held past the long-press timeout is not treated as a tap.
    val short = up.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis
    val stationary = (up.position - down.position).getDistance() < viewConfiguration.touchSlop
    // Nothing is consumed, so children still receive the same tap.
    if (short && stationary) hide()
}
