package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Dismiss once pulled down far enough, otherwise spring back to the top.
internal suspend fun snapBackOrDismiss(drag: Animatable<Float, AnimationVector1D>, onDismiss: () -> Unit) {
    // On dismiss the offset is left where it is, not animated back.
    if (drag.value > 160f) onDismiss() else drag.animateTo(0f)
}
