package com.zenmerex.app.ui.assistants

/**
 * How many avatar columns fit [widthDp], clamped to between [MIN_COLUMNS] and [MAX_COLUMNS].
 */
internal object AvatarGrid {

    /**
     * E.g. 400dp gives 5; 200dp gives 2, raised to 3; 1000dp is capped at 6.
     */
    fun columns(widthDp: Float): Int = (widthDp / MIN_CELL_DP).toInt().coerceIn(MIN_COLUMNS, MAX_COLUMNS)

    private const val MIN_CELL_DP = 80f
    private const val MIN_COLUMNS = 3
    private const val MAX_COLUMNS = 6
}
