package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Recognizes a double click off text: a completed primary click whose release nobody consumed,
 * followed within the double-tap timeout and the touch slop by a second primary press that is
 * not over text. The second press is consumed before [onDouble] runs.
 */
internal suspend fun AwaitPointerEventScope.doubleClickOffTextGesture(
    enabled: () -> Boolean,
    overText: (Offset) -> Boolean,
    onDouble: () -> Unit,
) {
    // Initial pass, ignoring consumption, sees the press before children can claim it.
    val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (!enabled() || !currentEvent.primary()) return
    waitForUpOrCancellation(PointerEventPass.Initial) ?: return
    // Reads the same release again at the Final pass, after children handled it; if any consumed
    // it, something else took the click.
    awaitPointerEvent(PointerEventPass.Final).changes.any { it.isConsumed }.let { consumed ->
        if (consumed) return
    }

    val second = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) {
        awaitSecondDown()
    } ?: return

    if (!currentEvent.primary() || (second.position - first.position).getDistance() > viewConfiguration.touchSlop) {
        return
    }
    if (overText(second.position)) return

    // Keeps children from acting on the second press.
    second.consume()
    onDouble()
}
