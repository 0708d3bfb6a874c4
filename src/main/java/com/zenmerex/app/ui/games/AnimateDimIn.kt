/*
 * Fades a dim Animatable up to 1f over 150ms using tween's default easing.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateDimIn(dim: Animatable<Float, AnimationVector1D>) {
    dim.animateTo(1f, tween(150))
}
