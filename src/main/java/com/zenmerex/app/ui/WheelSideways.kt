package com.zenmerex.app.ui

import androidx.compose.ui.unit.dp

/** Turns a plain vertical wheel into sideways scrolling. */
object WheelSideways {
    val STEP = 56.dp

    /**
     * The movement to apply sideways, or `null` when the event is left alone: when shift is
     * held, when it already moves horizontally, or when it has no vertical movement.
     *
     * [precise] is preferred over [dy] when it is given and not zero.
     */
    fun notches(dx: Float, dy: Float, shift: Boolean, precise: Double?): Float? = when {
        // With dx=0, dy=3: precise=0.0 gives 3, precise=1.5 gives 1.5, and no precise gives 3.
        shift || dx != 0f || dy == 0f -> null
        else -> precise?.toFloat()?.takeIf { it != 0f } ?: dy
    }
}
