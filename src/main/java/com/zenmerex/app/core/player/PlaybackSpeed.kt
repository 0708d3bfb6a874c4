package com.zenmerex.app.core.player

import kotlin.math.abs

/** Speed math. Range [0.5, 2.0]; snap pulls nearby values onto the stops. */
object PlaybackSpeed {
    /**
     * A NaN input yields 1x instead, because coerceIn would return NaN unchanged.
     */
    const val MIN = 0.5f
    const val MAX = 2.0f
    val STOPS: List<Float> = listOf(0.5f, 1.0f, 1.25f, 1.5f, 2.0f)
    const val SNAP = 0.06f

    fun clamp(x: Float): Float = when {
        x.isNaN() -> 1f
        else -> x.coerceIn(MIN, MAX)
    }

    /** Raw slider value → resting value (nearest stop when close, else rounded to 0.05). */
    fun snap(x: Float): Float {
        val c = clamp(x)
        // Stops are at least 0.25 apart, more than twice SNAP, so at most one stop can match.
        val hit = STOPS.firstOrNull { abs(it - c) <= SNAP }
        // Off a stop, round to the nearest 0.05, e.g. 1.33 → 26.6 → 27 / 20 = 1.35.
        return hit ?: clamp((c * 20f).let { kotlin.math.round(it) / 20f })
    }

    /** Next stop above x, wrapping to the first. */
    fun next(x: Float): Float =
        STOPS.firstOrNull { it > x + 0.001f } ?: STOPS.first()

    /** 1.5 → "1,5×" ; 1.25 → "1,25×" ; 1 → "1×". */
    fun label(x: Float): String {
        val v = clamp(x)
        val hundredths = kotlin.math.round(v * 100).toInt()
        val whole = hundredths / 100
        // Padding keeps 1.05 as "05"; trimming turns 1.5's "50" into "5" and 1.0's "00" into "",
        // giving "1×".
        val frac = (hundredths % 100).toString().padStart(2, '0').trimEnd('0')
        return if (frac.isEmpty()) "$whole×" else "$whole,$frac×"
    }
}
