package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Slower reveal: the dim fades in over 250ms and the face springs in after a
 * short delay while the card animates to 1f over 320ms with the card easing.
 */
internal suspend fun revealCardWithPop(
    card: Animatable<Float, AnimationVector1D>,
    dim: Animatable<Float, AnimationVector1D>,
    face: Animatable<Float, AnimationVector1D>,
) {
    // Returns only when all three settle. The spring has no fixed length, so this can run past
    // 320ms.
    coroutineScope {
        launch { animateDimSlowIn(dim) }
        // The face starts 80ms after the card and dim.
        launch { popFaceIn(face) }
        card.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 320,
                easing = MoveMotion.CARD_EASE,
            ),
        )
    }
}
