package com.zenmerex.app.ui.files

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import kotlin.math.abs

/** Drag release: once the pull is past [far] in either direction [away] is
 *  called, else the pull springs back to rest. */
internal suspend fun releaseZoomPull(
    pull: Animatable<Float, AnimationVector1D>,
    far: Float,
    away: State<(() -> Unit)?>,
) {
    // Strictly past far; with a null away the pull just stays where released.
    if (abs(pull.value) > far) away.value?.invoke() else pull.animateTo(0f)
}
