/*
 * Animates a lead value to 1 on LEAD_SPRING, whatever index is chosen.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun settleLead(animatable: Animatable<Float, AnimationVector1D>) {
    animatable.animateTo(1f, LEAD_SPRING)
}
