/*
 * Lays out table cells given row by row, so cell i lands in column i % columns and row i /
 * columns. Column widths come from per-column intrinsic widths through tableColumnWidths. Each
 * cell is then sized to its column width and row height and placed left to right, top to bottom.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Раскладка таблицы: ширины столбцов считаются по интринсикам ячеек,
 * высота строки — по самой высокой ячейке при выбранной ширине столбца.
 */
internal class TableMeasurePolicy(
    private val columns: Int,
    private val available: Int,
    private val rows: List<List<AnnotatedString>>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val natural = IntArray(columns)
        val minimum = IntArray(columns)
        // Keeps the widest natural and minimum width per column; with columns = 3, cells 0 and 3
        // both feed column 0.
        measurables.forEachIndexed { i, m ->
            val c = i % columns
            natural[c] =
                maxOf(natural[c], m.maxIntrinsicWidth(Constraints.Infinity))
            minimum[c] =
                maxOf(minimum[c], m.minIntrinsicWidth(Constraints.Infinity))
        }
        val colWidths =
            tableColumnWidths(
                natural,
                minimum,
                available,
                TableColumnMin.roundToPx(),
                // верхняя планка ширины столбца — 360dp
                360.dp.roundToPx(),
            )
        // A row takes the tallest cell's min intrinsic height at its resolved column width, so
        // measurables must hold rows.size * columns cells.
        val rowHeights =
            IntArray(rows.size) { r ->
                (0 until columns).maxOf { c ->
                    measurables[r * columns + c].minIntrinsicHeight(colWidths[c])
                }
            }
        // Fixed constraints force every cell to exactly its column width and row height.
        val placeables =
            measurables.mapIndexed { i, m ->
                m.measure(Constraints.fixed(colWidths[i % columns], rowHeights[i / columns]))
            }
        val totalWidth = colWidths.sum()
        val totalHeight = rowHeights.sum()
        // The layout size is the sum of widths and heights; incoming constraints are not applied
        // here.
        return layout(totalWidth, totalHeight) {
            var y = 0
            rows.indices.forEach { r ->
                var x = 0
                repeat(columns) { c ->
                    placeables[r * columns + c].place(x, y)
                    x += colWidths[c]
                }
                y += rowHeights[r]
            }
        }
    }
}
