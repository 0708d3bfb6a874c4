package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// Springs the reaction scale back to full size when a pop should play.
internal suspend fun animateBubbleScale(
    needsPop: Boolean,
    scale: Animatable<Float, AnimationVector1D>,
) {
    if (needsPop) {
        // A damping ratio below 1 overshoots past 1f before settling, which gives the pop.
        scale.animateTo(
            targetValue = 1f,
            animationSpec = spring(
                dampingRatio = 0.45f,
                stiffness = 400f,
            ),
        )
    }
}
