/*
 * Waits 80ms, then springs the face to 1f; damping below 1 lets it overshoot before settling.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

internal suspend fun popFaceIn(face: Animatable<Float, AnimationVector1D>) {
    delay(80L)
    face.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 500f))
}
