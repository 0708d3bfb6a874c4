package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Springs a reaction chip's scale to 1 when [play] is set. */
internal suspend fun animateReactionScale(play: Boolean, scale: Animatable<Float, AnimationVector1D>) {
    // When play is false the scale stays put. Damping below 1 makes it overshoot and bounce.
    if (play) scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 400f))
}
