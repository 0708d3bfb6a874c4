package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Stable

// The live motion of one capsule: open, trail and bump animations per slot, the
// direction of travel and the chosen slot.
@Stable
class CapsuleMotion(count: Int, chosen: Int) {
    /**
     * Each list has one entry per slot. Only the chosen slot starts at 1f, and every other slot
     * starts at 0f.
     */
    val open: List<Animatable<Float, AnimationVector1D>> =
        List(count) { Animatable(if (it == chosen) 1f else 0f) }
    val trail: List<Animatable<Float, AnimationVector1D>> =
        List(count) { Animatable(if (it == chosen) 1f else 0f) }
    /**
     * Every bump starts at 1f, whichever slot is chosen.
     */
    val bump: List<Animatable<Float, AnimationVector1D>> =
        List(count) { Animatable(1f) }
    var rightward = true
    var chosen = chosen
}
