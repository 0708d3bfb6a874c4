package com.zenmerex.app.ui

import androidx.compose.ui.geometry.Offset

/** Orders two (key, position) entries top-to-bottom by their vertical position. */
class RowLinesYComparator<T> : Comparator<Map.Entry<T, Offset>> {
    /**
     * Only y is compared; equal y returns 0, and x is ignored.
     */
    override fun compare(a: Map.Entry<T, Offset>, b: Map.Entry<T, Offset>): Int =
        compareValues(a.value.y, b.value.y)
}
