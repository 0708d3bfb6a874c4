package com.zenmerex.app.ui.shell

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Раскладка пилюли вкладки: иконка и необязательная подпись.
 *  Доля [open] (0..1) сдвигает иконку от центра к начальному отступу; подпись получает
 *  фиксированную ширину — остаток после иконки, зазора и конечного отступа. */
internal class TabPolicy(
    val open: () -> Float,
    val signed: Boolean,
    val gap: Dp,
) : MeasurePolicy {
    private fun pads(density: Density) = if (signed) {
        Pair(density.roundToPx(PILL_START), density.roundToPx(PILL_END))
    } else {
        // По 12dp с каждой стороны.
        Pair(density.roundToPx(12.dp), density.roundToPx(12.dp))
    }

    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Unconstrained, so the icon keeps its own size.
        val icon = measurables[0].measure(Constraints())
        val (start, end) = pads(this)
        val o = open().coerceIn(0f, 1f)
        // With unbounded width the pill falls back to pads plus icon.
        val w = constraints.maxWidth.takeIf { it != Constraints.Infinity } ?: (start + icon.width + end)
        // Иконка: центр (свёрнуто) → начальный отступ (раскрыто); лейбл за иконкой через gap.
        val iconX = ((w - icon.width) / 2f + (start - (w - icon.width) / 2f) * o).roundToInt()
        val labelX = iconX + icon.width + gap.roundToPx()
        // The end pad grows with open like the start shift; the label width is floored at 0 when
        // the pill is too narrow.
        val name = measurables.getOrNull(1)?.let { m ->
            m.measure(
                Constraints.fixed(
                    width = (w - labelX - (end * o).roundToInt()).coerceAtLeast(0),
                    height = m.minIntrinsicHeight(Constraints.Infinity),
                ),
            )
        }
        val h = maxOf(icon.height, name?.height ?: 0, constraints.minHeight)
        return layout(w, h) {
            icon.place(iconX, (h - icon.height) / 2)
            name?.place(labelX, (h - name.height) / 2)
        }
    }

    /** Ширина раскрытой пилюли: отступы, иконка 24dp и подпись с зазором. */
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int {
        val (start, end) = pads(this)
        // The icon is taken as 24dp here, not measured.
        val iconW = 24.dp.roundToPx()
        // A zero-width label adds no gap.
        val nameW = measurables.getOrNull(1)?.maxIntrinsicWidth(height)?.takeIf { it > 0 }?.let { gap.roundToPx() + it } ?: 0
        return start + iconW + nameW + end
    }
}
