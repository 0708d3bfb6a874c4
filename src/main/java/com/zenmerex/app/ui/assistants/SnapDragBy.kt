/*
 * Shifts the offset by dy at once, never below zero: 10 with dy −30 gives 0.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapDragBy(drag: Animatable<Float, AnimationVector1D>, dy: Float) =
    drag.snapTo((drag.value + dy).coerceAtLeast(0f))
