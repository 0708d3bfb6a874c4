package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/// Shared width limits for dragging a column.
internal object ColumnWidths {
    val Least = 64.dp

    val Most = 560.dp

    val OwnMost = 280.dp

    /**
     * For example, 540.dp dragged by 40.dp stops at 560.dp.
     */
    fun dragged(width: Dp, by: Dp): Dp = (width + by).coerceIn(Least, Most)
}
