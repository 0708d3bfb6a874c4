/*
 * Suspends while the pull animates back to zero with Animatable's default spring.
 */
package com.zenmerex.app.ui.files

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Spring back to rest. */
internal suspend fun snapBackPull(pull: Animatable<Float, AnimationVector1D>) {
    pull.animateTo(0f)
}
