package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the swipe-to-reply pointer handler for a row.
 *
 * A leftward drag past the slop threshold moves the row and fires a haptic when
 * it crosses the commit distance; releasing past the threshold invokes the
 * latest [reply] value (read at gesture end so it picks up reply-callback
 * changes mid-gesture). The row bounces back either way.
 *
 * The heavy lifting lives in [swipeToReplyGesture]; this function is the thin
 * `awaitEachGesture { ... }` wrapper for a `Modifier.pointerInput(...)` call.
 */
internal fun swipeToReplyHandler(
    scope: CoroutineScope,
    limit: Float,
    threshold: Float,
    haptic: HapticFeedback,
    offset: Animatable<Float, AnimationVector1D>,
    reply: State<() -> Unit>,
): PointerInputEventHandler {
    // awaitEachGesture runs the gesture again after each one ends or is cancelled. Every touch
    // therefore starts from total 0 and not engaged, while offset is shared across touches.
    val handler: PointerInputEventHandler = {
        awaitEachGesture { swipeToReplyGesture(scope, limit, threshold, haptic, offset, reply) }
    }
    return handler
}
