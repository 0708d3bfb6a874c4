/*
 * Jumps the face to 1f without animating, stopping any running animation.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapFaceIn(face: Animatable<Float, AnimationVector1D>) {
    face.snapTo(1f)
}
