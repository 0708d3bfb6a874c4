/*
 * Drives an emoji pop value to 1 on a spring.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateEmojiPop(pop: Animatable<Float, AnimationVector1D>) {
    // Damping below 1 makes the value overshoot 1 before settling.
    pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 500f))
}
