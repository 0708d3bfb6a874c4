package com.zenmerex.app.ui.chat

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.ui.DropdownMenuItem

// --- Контекстное меню одной ячейки: таблица / столбец / строка ---

private enum class MenuPage { Table, Column, Row }

// change получает новую таблицу, новую раскладку сетки и ячейку для фокуса (или null).
@Composable
private fun TableMenu(
    name: String,
    table: MdTable,
    row: Int,
    column: Int,
    change: (MdTable, GridLayout, Pair<Int, Int>?) -> Unit,
    onRemove: () -> Unit,
    openState: MutableState<Boolean>,
) {
    // The selected page is remembered across recompositions. Dismissing the menu does not reset
    // it.
    val pageState = remember { mutableStateOf(MenuPage.Table) }
    val widths = table.columnWidths()
    // Every change gets this layout, adjusted the same way as the table, so that sizes stay
    // matched to their rows and columns.
    val layout = GridLayout(widths, table.rows.map { it.size })

    DropdownMenu(expanded = openState.value, onDismissRequest = { openState.value = false }) {
        when (pageState.value) {
            MenuPage.Table -> {
                tableMenuPageItem(pageState, "Столбец «$name»", MenuPage.Column)
                // The row page is offered only for a non-negative row, so the row actions below
                // never see a negative index.
                if (row >= 0) tableMenuPageItem(pageState, "Строка ${row + 1}", MenuPage.Row)
                if (table.columns > 1) {
                    tableMenuItem(openState, "Одинаковая ширина столбцов") {
                        // Only the layout changes. The table is passed on as it is.
                        change(table, layout.even(widths), null)
                    }
                }
                HorizontalDivider()
                DropdownMenuItem(
                    { Text("Удалить таблицу") },
                    {
                        onRemove()
                        openState.value = false
                    },
                )
            }
            MenuPage.Column -> {
                tableMenuBack(pageState, "Столбец «$name»")
                val align = table.alignment(column)
                tableMenuItem(openState, "По левому краю", checked = align == CellAlign.Start) {
                    change(table.withAlignment(column, CellAlign.Start), layout, null)
                }
                tableMenuItem(openState, "По центру", checked = align == CellAlign.Center) {
                    change(table.withAlignment(column, CellAlign.Center), layout, null)
                }
                tableMenuItem(openState, "По правому краю", checked = align == CellAlign.End) {
                    change(table.withAlignment(column, CellAlign.End), layout, null)
                }
                HorizontalDivider()
                tableMenuItem(openState, "Сортировать по возрастанию", enabled = table.rows.size > 1) {
                    // order lists the old row indices in their new order. For example, [2, 0, 1]
                    // puts old row 2 first. The same order is applied to the rows and to the
                    // layout.
                    val order = table.sortOrder(column, descending = false)
                    change(table.copy(rows = order.map { table.rows[it] }), layout.reorderedRows(order), null)
                }
                tableMenuItem(openState, "Сортировать по убыванию", enabled = table.rows.size > 1) {
                    val order = table.sortOrder(column, descending = true)
                    change(table.copy(rows = order.map { table.rows[it] }), layout.reorderedRows(order), null)
                }
                HorizontalDivider()
                tableMenuItem(openState, "Вставить столбец слева") {
                    // addColumn is given the column to insert after, and withColumn the new
                    // column's index. For column 2 that means addColumn(1), withColumn(2), and
                    // focus on -1 to 2.
                    change(table.addColumn(column - 1), layout.withColumn(column), -1 to column)
                }
                tableMenuItem(openState, "Вставить столбец справа") {
                    change(table.addColumn(column), layout.withColumn(column + 1), -1 to column + 1)
                }
                if (column > 0) {
                    tableMenuItem(openState, "Переместить влево") {
                        // Focus follows the moved cell to its new column.
                        change(table.moveColumn(column, column - 1), layout.movedColumn(column, column - 1), row to column - 1)
                    }
                }
                if (column < table.columns - 1) {
                    tableMenuItem(openState, "Переместить вправо") {
                        change(table.moveColumn(column, column + 1), layout.movedColumn(column, column + 1), row to column + 1)
                    }
                }
                // Удалить единственный столбец нельзя.
                if (table.columns > 1) {
                    HorizontalDivider()
                    DropdownMenuItem(
                        { Text("Удалить столбец") },
                        {
                            change(table.deleteColumn(column), layout.withoutColumn(column), null)
                            openState.value = false
                        },
                    )
                }
            }
            MenuPage.Row -> {
                tableMenuBack(pageState, "Строка ${row + 1}")
                tableMenuItem(openState, "Вставить строку выше") {
                    // Same pairing as the column insert. addRow gets the row to insert after, and
                    // withRow and the focus get the new row's index.
                    change(table.addRow(row - 1), layout.withRow(row), row to column)
                }
                tableMenuItem(openState, "Вставить строку ниже") {
                    change(table.addRow(row), layout.withRow(row + 1), row + 1 to column)
                }
                if (row > 0) {
                    tableMenuItem(openState, "Переместить вверх") {
                        change(table.moveRow(row, row - 1), layout.movedRow(row, row - 1), row - 1 to column)
                    }
                }
                if (row < table.rows.size - 1) {
                    tableMenuItem(openState, "Переместить вниз") {
                        change(table.moveRow(row, row + 1), layout.movedRow(row, row + 1), row + 1 to column)
                    }
                }
                HorizontalDivider()
                DropdownMenuItem(
                    { Text("Удалить строку") },
                    {
                        change(table.deleteRow(row), layout.withoutRow(row), null)
                        openState.value = false
                    },
                )
            }
        }
    }
}

// Пункт меню, выполняющий действие и закрывающий меню.
@Composable
private fun tableMenuItem(
    openState: MutableState<Boolean>,
    label: String,
    enabled: Boolean = true,
    checked: Boolean = false,
    action: () -> Unit,
) {
    DropdownMenuItem(
        { Text(label) },
        {
            // The menu is closed before the action runs, so it closes even if the action throws.
            openState.value = false
            action()
        },
        leadingIcon = if (checked) ({ Text("✓") }) else null,
        enabled = enabled,
    )
}

@Composable
private fun tableMenuPageItem(pageState: MutableState<MenuPage>, label: String, to: MenuPage) {
    // Switching pages leaves the menu open.
    DropdownMenuItem({ Text(label) }, { pageState.value = to })
}

@Composable
private fun tableMenuBack(pageState: MutableState<MenuPage>, label: String) {
    DropdownMenuItem(
        { Text(label) },
        { pageState.value = MenuPage.Table },
    )
}
