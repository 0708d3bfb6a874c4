/*
 * Animates the drag offset back to zero, where the sheet rests.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapBack(drag: Animatable<Float, AnimationVector1D>) = drag.animateTo(0f)
