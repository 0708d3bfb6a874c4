package com.zenmerex.app.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import kotlin.math.pow

/**
 * Where the view point `origin` lands on screen under zoom k, re-anchored so the screen point
 * `from` holds.
 */
internal fun zoomedAbout(origin: Offset, from: Offset, to: Offset, k: Float) = to - (from - origin) * k

/**
 * Scale multiplier for a scroll of magnitude [dy], clamped to ±3 before use.
 */
internal fun wheelZoom(dy: Float) = 1.15f.pow(-dy.coerceIn(-3f, 3f))

/**
 * Animates from [from] to [to] over 220 ms, passing each frame's value to [step].
 */
suspend fun animateZoom(from: Float, to: Float, step: (Float) -> Unit) {
  // Suspends for the whole tween. If the calling coroutine is cancelled, [step] may never receive
  // [to].
  animate(from, to, animationSpec = tween(220)) { v, _ -> step(v) }
}
