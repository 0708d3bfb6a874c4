/*
 * Places dialog buttons in equal width shares separated by 8 dp gaps. A row is used only when the
 * width is bounded and each button's max intrinsic width fits one share, and the buttons are then
 * measured at exactly that share. Otherwise they are stacked in reverse order with 8 dp gaps, each
 * measured at the full width, or unconstrained when the width is unbounded.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Раскладка кнопок диалога равными долями: если ширина ограничена и каждая
 * кнопка помещается в свою долю, кнопки идут в строку по порядку, иначе —
 * столбиком.
 */
internal object DialogButtonsSharePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val buttons = measurables.flatten()
        if (buttons.isEmpty()) return layout(0, 0) {}

        val gap = 8.dp.roundToPx()
        val width = constraints.maxWidth
        // Uses integer division: a width of 300 with three buttons gives (300 − 16) / 3 = 94, so
        // the row spans 298 px and ends 2 px short of the right edge.
        val buttonWidth = (width - gap * (buttons.size - 1)) / buttons.size
        // hasBoundedWidth is checked first because an unbounded maxWidth makes buttonWidth
        // meaningless.
        val fitsRow = constraints.hasBoundedWidth &&
            buttons.all { it.maxIntrinsicWidth(Constraints.Infinity) <= buttonWidth }

        return if (fitsRow) {
            val placed = buttons.map { it.measure(Constraints.fixedWidth(buttonWidth)) }
            val height = placed.maxOf { it.height }
            layout(width, height) {
                placed.forEachIndexed { index, button ->
                    button.place(index * (buttonWidth + gap), (height - button.height) / 2)
                }
            }
        } else {
            val fullWidth = if (constraints.hasBoundedWidth) {
                Constraints.fixedWidth(width)
            } else {
                Constraints()
            }
            // Столбиком в обратном порядке: последняя кнопка оказывается сверху.
            val placed = buttons.reversed().map { it.measure(fullWidth) }
            // Gaps count only between buttons, so two 40 px buttons give a height of 88.
            val height = placed.sumOf { it.height } + gap * (placed.size - 1)
            val widest = placed.maxOf { it.width }
            layout(widest, height) {
                var y = 0
                placed.forEach { button ->
                    button.place(0, y)
                    y += button.height + gap
                }
            }
        }
    }
}
