package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * Fades the dim back out over 200ms with linear easing.
 */
internal suspend fun animateDimOut(dim: Animatable<Float, AnimationVector1D>) {
    // Cancels any fade-in still running on dim and fades out from its current value.
    dim.animateTo(0f, tween(200, easing = LinearEasing))
}
