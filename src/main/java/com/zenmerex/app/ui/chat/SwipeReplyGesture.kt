/*
 * Runs one swipe-to-reply gesture. It waits for a press and accepts only leftward,
 * horizontal-dominant movement past touch slop. It then follows the drag, keeping the running
 * total clamped between -limit and 0 and snapping the shared offset to it. A release while engaged
 * invokes the current reply callback.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One horizontal swipe-to-reply gesture. Mirrors `detectHorizontalDragGestures`
 * decomposed into `awaitFirstDown` + `awaitHorizontalTouchSlopOrCancellation` +
 * `horizontalDrag` to filter out vertical-dominant touches.
 */
internal suspend fun AwaitPointerEventScope.swipeToReplyGesture(
    scope: CoroutineScope,
    limit: Float,
    threshold: Float,
    haptic: HapticFeedback,
    offset: Animatable<Float, AnimationVector1D>,
    reply: State<() -> Unit>,
) {
    // requireUnconsumed = false lets the swipe start even if another handler already consumed the
    // press.
    val down = awaitFirstDown(requireUnconsumed = false)
    var total = 0f
    var engaged = false
    fun apply(dx: Float) {
        // Worked clamp: with limit 100, total -90 and dx -30 gives -100; rightward drags never
        // push past 0.
        total = (total + dx).coerceIn(-limit, 0f)
        scope.launch { offset.snapTo(total) }
        // Engagement follows the current position, so sliding back under threshold disengages; the
        // haptic fires only on each false-to-true crossing.
        val nowEngaged = -total >= threshold
        if (nowEngaged && !engaged) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        engaged = nowEngaged
    }
    val slop =
        awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
            val delta = change.position - down.position
            // Rightward or vertical-dominant overshoot is ignored here, so it starts no swipe.
            if (over < 0f && abs(delta.x) > abs(delta.y)) {
                change.consume()
                apply(over)
            }
        } ?: return // cancelled before horizontal slop (e.g. a tap or a vertical scroll)
    horizontalDrag(slop.id) { change ->
        val dx = change.positionChange().x
        apply(dx)
        change.consume()
    }
    // Reading reply.value at release uses the latest callback.
    if (engaged) reply.value()
    // Bounce back whether or not it engaged.
    scope.launch { resetSwipeOffset(offset) }
}
