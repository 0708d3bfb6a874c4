package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Палитра тёмной темы.
 *
 * [ui] — ровно 10 значений ui100..ui1000 тёмной шкалы (порядок 100,200,...,1000).
 * [ink] — 6 значений ink100..ink10. */
class DarkPalette(
    val id: String,
    val name: String,
    scale: LongArray,
    intent: LongArray,
) {
    val ui: LongArray = scale
    val ink: LongArray = intent
    /** Цвет по шкале (100..1000). */
    fun ui(step: Int): Color {
        // An unlisted step gives index -1, and ui[-1] throws ArrayIndexOutOfBoundsException; step
        // 300 reads ui[2].
        val i = DARK_STEPS.indexOf(step)
        return Color(ui[i])
    }

    /** Цвет текста по шкале (100, 75, 50, 30, 20, 10). */
    fun ink(level: Int): Color {
        // Level 30 maps to ink[3]; other levels throw likewise.
        val i = listOf(100, 75, 50, 30, 20, 10).indexOf(level)
        return Color(ink[i])
    }

    companion object {
        val DARK_STEPS = listOf(100, 200, 300, 400, 500, 600, 700, 800, 900, 1000)
    }
}
