package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Clears focus (and with it the selection) on a quick tap while the field has focus.
 */
internal suspend fun AwaitPointerEventScope.clearSelectionOnTapAction(
    focusManager: FocusManager,
    hasFocus: MutableState<Boolean>,
) {
    // Watch the gesture at the Initial pass without consuming it. A quick release under the touch slop is a tap;
    // a hold and a drag fall through untouched.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // A cancelled gesture gives null and leaves focus alone.
    val up = waitForUpOrCancellation(pass = PointerEventPass.Initial) ?: return
    val quick = up.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis
    val micro = (up.position - down.position).getDistance() < viewConfiguration.touchSlop
    // Focus clears only on a tap that is shorter than the long-press timeout and moves less than
    // the touch slop, and only while focused.
    if (quick && micro && hasFocus.value) focusManager.clearFocus()
}
