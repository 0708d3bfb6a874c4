package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Quick reveal: the dim fades in and the face is shown at once while the card
 * animates to 1f over 150ms with linear easing.
 */
internal suspend fun revealCard(
    card: Animatable<Float, AnimationVector1D>,
    dim: Animatable<Float, AnimationVector1D>,
    face: Animatable<Float, AnimationVector1D>,
) {
    // Returns only after dim, face and card all reach 1f; cancelling it cancels all three.
    coroutineScope {
        launch { animateDimIn(dim) }
        launch { snapFaceIn(face) }
        // Runs alongside both launches, so the three move together.
        card.animateTo(1f, tween(150, easing = LinearEasing))
    }
}
