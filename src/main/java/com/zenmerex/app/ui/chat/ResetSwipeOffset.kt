package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Animate the row back to its origin after the gesture ends, whether or not it
 * triggered the engaged state.
 */
internal suspend fun resetSwipeOffset(offset: Animatable<Float, AnimationVector1D>) {
    // A damping ratio below 1 lets the row overshoot 0 slightly before it settles.
    offset.animateTo(0f, spring(dampingRatio = 0.75f, stiffness = 400f))
}
