/*
 * Lays out tabs left to right, each fixed to a width that tabWidths derives from its max intrinsic
 * width, the minimum width and the gap, and centres each one vertically.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.tabWidths

// Places the tabs in a single row separated by a 2dp gap, each centred vertically.
internal object PillTabsMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(tabs: List<Measurable>, c: Constraints): MeasureResult {
        val gap = 2.dp.roundToPx()
        // An unbounded height becomes Int.MAX_VALUE, so the intrinsic queries and child
        // constraints still get a value.
        val h = if (c.hasBoundedHeight) c.maxHeight else Int.MAX_VALUE
        val widths = tabWidths(tabs.map { it.maxIntrinsicWidth(h) }, c.minWidth, gap)
        // Equal min and max widths force each tab to exactly its computed width.
        val placed = tabs.mapIndexed { i, s -> s.measure(Constraints(widths[i], widths[i], 0, h)) }
        val height = maxOf(placed.maxOfOrNull { it.height } ?: 0, c.minHeight)
        // Gaps sit only between tabs, so 3 tabs of 40px with a 2px gap give 124, and an empty list
        // clamps to zero gaps.
        val width = maxOf(widths.sum() + gap * (placed.size - 1).coerceAtLeast(0), c.minWidth)
        return layout(width, height) {
            var x = 0
            placed.forEach { p -> p.place(x, (height - p.height) / 2); x += p.width + gap }
        }
    }
}
