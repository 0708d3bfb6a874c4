/*
 * Moves the card to 0 and the scrim to 1 at once, each over 200 ms with linear easing.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Animates the card to 0 while the scrim is animated alongside it. */
suspend fun CoroutineScope.animateCardIn(
    card: Animatable<Float, AnimationVector1D>,
    dim: Animatable<Float, AnimationVector1D>,
): AnimationResult<Float, AnimationVector1D> {
    // Launched rather than awaited so both run together; the call returns when the card's
    // animation ends.
    launch { dim.animateTo(1f, tween(200, easing = LinearEasing)) }
    return card.animateTo(0f, tween(200, easing = LinearEasing))
}
