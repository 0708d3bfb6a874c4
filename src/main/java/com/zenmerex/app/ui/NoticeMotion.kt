package com.zenmerex.app.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing

/**
 * Timing and distance constants for the notice stack's enter, exit and move
 * animations.
 */
object NoticeMotion {
    /**
     * Enter and exit durations are in milliseconds.
     */
    const val ENTER_MS: Int = 200
    const val EXIT_MS: Int = 180

    /** Duration of the siblings' move when a notice is inserted or removed. */
    const val MOVE_MS: Int = 180

    /** Distance, in dp, a notice shifts while entering or exiting. */
    const val SHIFT_DP: Int = 24

    /**
     * One easing curve shared by the enter, exit and move animations.
     */
    val easing: Easing = FastOutSlowInEasing
}
