/*
 * Animates a trail value toward 1 for the chosen index and 0 otherwise, using TRAIL_SPRING.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animateTrail(animatable: Animatable<Float, AnimationVector1D>, index: Int, chosenIndex: Int) {
    animatable.animateTo(if (index == chosenIndex) 1f else 0f, TRAIL_SPRING)
}
