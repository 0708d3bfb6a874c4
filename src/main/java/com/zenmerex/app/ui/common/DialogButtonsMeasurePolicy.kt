/*
 * Places dialog buttons from all content slots as one flat list. If their summed max intrinsic
 * widths plus 4 dp gaps fit the available width, the buttons form one row in their given order,
 * flush right and vertically centred. Otherwise they are stacked in reverse order with no gaps,
 * each one flush right.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Раскладка кнопок диалога: если все кнопки помещаются по ширине, они идут
 * одной строкой, прижатой вправо; иначе — столбиком в обратном порядке,
 * каждая кнопка прижата к правому краю.
 */
internal object DialogButtonsMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val buttons = measurables.flatten()
        // Empty input gives a zero-size layout, and maxOf further down would throw on an empty
        // list.
        if (buttons.isEmpty()) return layout(0, 0) {}

        val gap = 4.dp.roundToPx()
        val width = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            // With unbounded width this equals `wide` below, so the single row is always chosen in
            // that case.
            buttons.sumOf { it.maxIntrinsicWidth(Constraints.Infinity) } + gap * (buttons.size - 1)
        }
        // Example: buttons of 100 and 120 px with a 4 px gap give 224, so against a 200 px maximum
        // they go into a column.
        val wide = buttons.sumOf { it.maxIntrinsicWidth(Constraints.Infinity) } + gap * (buttons.size - 1)
        val singleRow = wide <= width
        val candidates = if (singleRow) buttons else buttons.reversed()
        val placed = candidates.map { it.measure(Constraints(maxWidth = width)) }

        return if (singleRow) {
            val height = placed.maxOf { it.height }
            layout(width, height) {
                // Starts the row so that its end touches the right edge: a width of 300 with the
                // same buttons gives x = 76.
                var x = width - placed.sumOf { it.width } - gap * (placed.size - 1)
                placed.forEach { button ->
                    button.place(x, (height - button.height) / 2)
                    x += button.width + gap
                }
            }
        } else {
            val height = placed.sumOf { it.height }
            layout(width, height) {
                var y = 0
                placed.forEach { button ->
                    button.place(width - button.width, y)
                    y += button.height
                }
            }
        }
    }
}
