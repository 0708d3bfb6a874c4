package com.zenmerex.app.core.term

import com.jediterm.core.Color
import com.jediterm.terminal.TerminalColor

object TermColors {

    private val BASE = intArrayOf(
        0xFF1E1E1E.toInt(), 0xFFE5534B.toInt(), 0xFF57AB5A.toInt(), 0xFFC69026.toInt(),
        0xFF539BF5.toInt(), 0xFFB083F0.toInt(), 0xFF39C5CF.toInt(), 0xFFC9D1D9.toInt(),
        0xFF6E7681.toInt(), 0xFFFF7B72.toInt(), 0xFF7EE787.toInt(), 0xFFE3B341.toInt(),
        0xFF79C0FF.toInt(), 0xFFD2A8FF.toInt(), 0xFF56D4DD.toInt(), 0xFFF0F6FC.toInt(),
    )

    /**
     * Default colors used by the SGR inverse attribute: the cell's own colors
     * are swapped when it has them, these fill in otherwise.
     */
    const val INVERSE_FG = 0xFF1E1E1E.toInt()
    const val INVERSE_BG = 0xFFE6E6E6.toInt()

    /** xterm 256-color palette: the 16 base entries, then a 6x6x6 cube and a gray ramp. */
    fun indexed(i: Int): Int = when (i) {
        in 0..15 -> BASE[i]
        in 16..231 -> {
            val n = i - 16
            // For example, i = 196 gives n = 180 and levels (5, 0, 0), which is pure red 255, 0,
            // 0.
            argb(level(n / 36), level((n / 6) % 6), level(n % 6))
        }
        in 232..255 -> {
            // The gray ramp runs from 8 at 232 to 238 at 255, in steps of 10.
            val gray = 8 + (i - 232) * 10
            argb(gray, gray, gray)
        }
        else -> BASE[7]
    }

    /**
     * Cube steps are 0, 95, 135, 175, 215 and 255, so level 0 is black rather than 55.
     */
    private fun level(v: Int) = if (v == 0) 0 else 55 + v * 40

    private fun argb(r: Int, g: Int, b: Int) = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    fun argb(c: TerminalColor?): Int? = when {
        c == null -> null
        c.isIndexed -> indexed(c.colorIndex)
        else -> c.toColor().let { argb(it.red, it.green, it.blue) }
    }
}
