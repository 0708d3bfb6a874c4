/*
 * Turns mouse wheel events into smooth animated scrolling of a ScrollableState. Each wheel tick
 * adds to the shared remainder in WheelGlide, cancels the current glide and starts a 600 ms
 * ease-out animation over the whole remainder, so quick ticks add up instead of stacking.
 */
package com.zenmerex.app.platform

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.wheelScroll(
    glide: WheelGlide,
    step: Float,
    reverse: Boolean,
    scope: CoroutineScope,
    state: ScrollableState,
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
        if (dy == 0f) continue
        // Consuming in the Initial pass makes inner handlers see the scroll as already handled.
        event.changes.forEach { it.consume() }
        // Example: step 40 and dy 1 add 40 px, or subtract 40 when reverse is set.
        glide.left += dy * step * (if (reverse) -1f else 1f)
        // A cancelled glide never reaches the reset at the end, so glide.left keeps the unscrolled
        // part and the new job takes it as its total.
        glide.job?.cancel()
        glide.job = scope.launch {
            state.scroll(MutatePriority.UserInput) {
                val total = glide.left
                var done = 0f
                animate(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = tween(600, easing = { t ->
                        minOf(1f, 1.001f - Math.pow(2.0, (-10.0 * t)).toFloat())
                    }),
                ) { v, _ ->
                    // want — сколько должны пройти по анимации;
                    // moved — сколько скролл реально сдвинул;
                    // если упёрлись (moved заметно меньше want) — остаток сбрасываем.
                    val want = total * v - done
                    val moved = scrollBy(want)
                    done += want
                    // Example: total 100 at v 0.5 with done 30 gives want 20; if an edge lets it
                    // move noticeably less, the rest is dropped.
                    glide.left = if (abs(moved - want) > 0.5f) 0f else total - done
                }
                glide.left = 0f
            }
        }
    }
}
