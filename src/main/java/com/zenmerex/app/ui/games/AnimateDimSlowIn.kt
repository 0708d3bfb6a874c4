/*
 * Fades the dim up to 1f over 250ms at a constant rate, slower than animateDimIn's 150ms fade.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun animateDimSlowIn(dim: Animatable<Float, AnimationVector1D>) {
    dim.animateTo(1f, tween(250, easing = LinearEasing))
}
