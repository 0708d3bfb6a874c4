package com.zenmerex.app.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TweenSpec
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Moves the pill indicator to the selected tab's bounds; offset and width animate concurrently.
internal fun CoroutineScope.AnimatedPillTabs(
    x: Animatable<Float, AnimationVector1D>, w: Animatable<Float, AnimationVector1D>, b: Rect,
    step: TweenSpec<Float>,
) {
    // animateTo suspends until it finishes, so each property gets its own coroutine. Calling both
    // in one coroutine would play them one after another.
    launch { x.animateTo(b.left, step) }
    launch { w.animateTo(b.width, step) }
}
