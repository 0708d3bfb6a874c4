package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed categorical colours for chart series, one list per brightness.
 * Identity is positional: slot N always gets the same colour.
 */
internal object SeriesColors {

    /**
     * Both arrays need exactly SLOTS entries, kept in the same slot order.
     */
    private val lightArgb = longArrayOf(
        0xFF2A78D6L, 0xFFEB6834L, 0xFF1BAF7AL, 0xFFEDA100L,
        0xFFE87BA4L, 0xFF008300L, 0xFF6250D6L, 0xFFE34948L,
    )

    private val darkArgb = longArrayOf(
        0xFF3987E5L, 0xFFD95926L, 0xFF199E70L, 0xFFC98500L,
        0xFFD55181L, 0xFF008300L, 0xFF9085E9L, 0xFFE66767L,
    )

    /** Number of slots; a slot outside the range is rejected, never cycled. */
    const val SLOTS: Int = 8

    fun of(slot: Int, dark: Boolean): Color {
        // A negative slot, or a slot from 8 up, throws IllegalArgumentException rather than
        // wrapping.
        require(slot in 0 until SLOTS) { "a categorical slot is never cycled: $slot" }
        return Color((if (dark) darkArgb else lightArgb)[slot])
    }
}
