/*
 * Snaps a badge scale to quarter steps within 0.75–2, zooms it one step up or down, and formats it
 * as a percent label.
 */
package com.zenmerex.app.core.assistants

import kotlin.math.round

object PresenceScale {
    internal const val STEP = 0.25f
    internal const val MIN = 0.75f
    internal const val MAX = 2f
    val STEPS = 4

    /** Снапит на шаг и клампит к границам; NaN даёт 1. */
    fun of(scale: Float): Float {
        if (scale.isNaN()) return 1f
        return (STEP * round(scale / STEP)).coerceIn(MIN, MAX)
    }

    fun zoom(scale: Float, up: Boolean): Float = of(scale + if (up) STEP else -STEP)

    /**
     * Rounds to a whole percent, e.g. 1.25 gives "125 %".
     */
    fun title(scale: Float): String = round(scale * 100).toInt().toString() + " %"
}
