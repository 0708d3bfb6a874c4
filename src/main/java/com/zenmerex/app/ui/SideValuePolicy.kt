package com.zenmerex.app.ui

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/** Наименьший промежуток между заголовком и значением в одной строке. */
internal val SIDE_GAP = 12.dp

/**
 * Lays out a title with its value beside it, or the value under the title once the two can no
 * longer share the width.
 *
 * When the side column is shared ([group]), every row reports whether it stacks, and one stacked
 * row makes the whole group stack.
 */
private class SideValuePolicy(
    private val group: SideValues?,
    private val key: Any,
    private val titleWidth: Int,
    private val wrap: Boolean = false,
    private val wordWidth: Int = 0,
) : MultiContentMeasurePolicy {
    /** Whether the title (or its word width when wrapping) and the widest value fit side by side. */
    private fun Density.fits(vm: IntrinsicMeasurable, width: Int): Boolean =
        (if (wrap) wordWidth else titleWidth) + SIDE_GAP.roundToPx() + vm.maxIntrinsicWidth(Int.MAX_VALUE) <= width

    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val tm = measurables[0].single()
        val vm = measurables[1].single()
        val gap = SIDE_GAP.roundToPx()
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        if (!constraints.hasBoundedWidth) {
            // Unbounded width: side by side at natural widths, without reporting to the group.
            val v = vm.measure(loose)
            val t = tm.measure(loose)
            // The slot is exactly as wide as both plus the gap.
            return measureBeside(t, v, t.width + gap + v.width)
        }
        // Uses the value's single-line width, so a value that would need to wrap counts as not
        // fitting.
        val own = !fits(vm, constraints.maxWidth)
        // Written only on change, so a steady layout makes no state writes and doesn't keep
        // invalidating the rows reading the group.
        if (group != null && group.under[key] != own) group.under[key] = own
        // This row's entry is already false here, so any() being true means another row stacks,
        // and that pulls this one under too.
        if (!own && (group == null || !group.any)) {
            val v = vm.measure(loose)
            // The title gets what the value and gap leave. A 300 px slot with an 80 px value and
            // an 8 px gap gives it at most 212. The result is never negative.
            val t = tm.measure(loose.copy(maxWidth = (constraints.maxWidth - v.width - gap).coerceAtLeast(0)))
            return measureBeside(t, v, constraints.maxWidth)
        }
        // The title takes the width it needs; the value stands under it.
        val t = tm.measure(loose)
        val v = vm.measure(loose)
        return layout(constraints.maxWidth, t.height + v.height) {
            t.place(0, 0)
            v.place(0, t.height)
        }
    }

    /**
     * Stacked, neither shares a line with the other, so the wider one bounds the minimum.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<List<IntrinsicMeasurable>>, height: Int) =
        maxOf(measurables[0].single().minIntrinsicWidth(height), measurables[1].single().minIntrinsicWidth(height))

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<List<IntrinsicMeasurable>>, height: Int) =
        measurables[0].single().maxIntrinsicWidth(height) + SIDE_GAP.roundToPx() +
            measurables[1].single().maxIntrinsicWidth(height)

    override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<List<IntrinsicMeasurable>>, width: Int) =
        height(measurables, width) { m, w -> m.minIntrinsicHeight(w) }

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<List<IntrinsicMeasurable>>, width: Int) =
        height(measurables, width) { m, w -> m.maxIntrinsicHeight(w) }

    /** The taller of the two when they stand side by side; otherwise title over value. */
    private fun IntrinsicMeasureScope.height(measurables: List<List<IntrinsicMeasurable>>, width: Int, of: (IntrinsicMeasurable, Int) -> Int): Int {
        val tm = measurables[0].single()
        val vm = measurables[1].single()
        // With no width bound they always fit beside each other, as in measure.
        if (width == Int.MAX_VALUE) return maxOf(of(tm, width), of(vm, width))
        // Same decision as measure, but intrinsics only read the group and never write to it.
        if (fits(vm, width) && (group == null || !group.any)) {
            val v = vm.maxIntrinsicWidth(Int.MAX_VALUE)
            return maxOf(of(tm, (width - v - SIDE_GAP.roundToPx()).coerceAtLeast(0)), of(vm, v))
        }
        return of(tm, width) + of(vm, width)
    }

    /** Title at the left and value at the right edge, both centred vertically. [w] is the slot's width. */
    private fun MeasureScope.measureBeside(t: Placeable, v: Placeable, w: Int): MeasureResult {
        val h = maxOf(t.height, v.height)
        return layout(w, h) {
            t.place(0, (h - t.height) / 2)
            v.place(w - v.width, (h - v.height) / 2)
        }
    }
}
