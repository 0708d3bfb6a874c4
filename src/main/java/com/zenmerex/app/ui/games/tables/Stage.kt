package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The stage as drawn: 412 wide, 827 tall. [k] scales stage units. */
class Stage(val k: Float, private val fontScale: Float, val room: Float = W) {
    /** A room of at least 560 counts as wide. */
    val wide: Boolean get() = room >= 560f

    /** A size in stage units, scaled by [k]. */
    fun d(v: Float): Dp = (v * k).dp
    fun d(v: Int): Dp = d(v.toFloat())

    /** On a wide stage, [computer] converted to stage units; otherwise [phone]. */
    fun barWidth(phone: Float, computer: Float = 540f) = if (wide) computer / k else phone
    /**
     * Left edge that centres a bar of width w on the stage. For example, w = 312 gives 50.
     */
    fun barX(w: Float) = (W - w) / 2

    /** Text scaled by the stage but not by the user's font size. */
    fun sp(v: Float) = (v * k / fontScale).sp

    /**
     * [room] defaults to W, so a Stage built without one is never wide (412 < 560).
     */
    companion object { const val W = 412f; const val H = 827f }
}
