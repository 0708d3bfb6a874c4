package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker

// One vertical swipe on the composer. The drag only begins once the touch slop
// is passed; every move is consumed, tracked for velocity and reported to [s],
// and the release velocity is reported when the drag completes.
internal suspend fun AwaitPointerEventScope.awaitComposerSwipe(s: ComposerSwipe, velocity: VelocityTracker) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Returns before consuming anything, so other handlers still get the touch.
    if (!s.canSwipe()) return
    var accumulated = 0f
    velocity.resetTracking()
    // The baseline is zero, so velocity is measured from the touch-down point.
    velocity.addPosition(down.uptimeMillis, Offset(0f, accumulated))
    var lastDy = 0f
    val drag = awaitVerticalTouchSlopOrCancellation(down.id) { change, over ->
        change.consume()
        // Only the distance past the slop is kept, so the drag starts without a jump.
        lastDy = over
    }
    if (drag != null) {
        // Checked again because the state may have changed while waiting for the slop.
        if (!s.canSwipe()) return
        accumulated += lastDy
        velocity.addPosition(drag.uptimeMillis, Offset(0f, accumulated))
        s.onDrag(lastDy)
        val completed = verticalDrag(drag.id) { change ->
            val dy = change.positionChange().y
            accumulated += dy
            velocity.addPosition(change.uptimeMillis, Offset(0f, accumulated))
            change.consume()
            s.onDrag(dy)
        }
        // A cancelled drag reports zero velocity, so no fling follows.
        s.onDragEnd(if (completed) velocity.calculateVelocity().y else 0f)
    }
}
