/*
 * Stores a light palette as ARGB longs and looks colours up by scale step or text level.
 */
package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Палитра светлой темы. */
class LightPalette(
    val id: String,
    val name: String,
    /** Цвета по шагам LIGHT_STEPS, 11 значений. */
    scale: LongArray,
    /** Цвета текста по уровням 100/75/50/30. */
    intent: LongArray,
    surface: Long,
) {
    val ui: LongArray = scale
    val ink: LongArray = intent
    val stroke: Long = surface
    /**
     * Step 200 maps to index 3; a step outside LIGHT_STEPS yields -1 and the array read throws.
     */
    fun ui(step: Int): Color = Color(ui[LIGHT_STEPS.indexOf(step)])
    /**
     * Level 50 reads slot 2 the same way.
     */
    fun ink(level: Int): Color = Color(ink[listOf(100, 75, 50, 30).indexOf(level)])

    companion object {
        val LIGHT_STEPS = listOf(0, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900)
    }
}
