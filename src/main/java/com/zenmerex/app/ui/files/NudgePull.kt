package com.zenmerex.app.ui.files

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Move the pull by [dy] at once, without animation. */
internal suspend fun nudgePull(pull: Animatable<Float, AnimationVector1D>, dy: Float) {
    // snapTo cancels any running spring-back, so the drag takes over at once.
    pull.snapTo(pull.value + dy)
}
