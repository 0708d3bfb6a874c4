package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.R
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.IconButton

// Menu for one table column: column edits on the main page, column width on a sub page.
@Composable
private fun TableMenu(
    table: MdTable,
    row: Int,
    column: Int,
    layout: GridLayout,
    widths: List<Dp>,
    change: (MdTable, GridLayout, Pair<Int, Int>) -> Unit,
    onRemove: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf(MenuPage.Table) }
    // Blank header cells are shown by their 1-based column number.
    val name = table.header[column].ifBlank { (column + 1).toString() }
    Box {
        // Every opening resets to the main page, so a menu dismissed while on the width page does
        // not reopen there.
        IconButton(onClick = {
            page = MenuPage.Table
            open = true
        }) {
            Icon(Icons.Rounded.MoreVert, contentDescription = null)
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
        ) {
            // Each item closes the menu itself after applying its edit. Dismissal only sets open
            // to false and leaves page as it was until the next opening.
            when (page) {
                MenuPage.WidthPicker -> PickerHeader(name, onBack = { page = MenuPage.Table }) {
                    // Assumes widths has an entry for every header column. The picked width goes
                    // to change paired with the column index, the same Pair shape the column edits
                    // below return. Only a picked width closes the menu; going back returns to the
                    // main page.
                    FlexWidthParams(layout, column, widths[column], onCreate = { parsed ->
                        change(table, layout, column to parsed)
                        open = false
                    })
                }
                MenuPage.Table -> {
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(R.string.composer_table_insert_left),
                                color = zenmeRexColors.onCard
                            )
                        },
                        onClick = {
                            change(table, layout, table.insertColumn(column))
                            open = false
                        }
                    )
                    // column + 1 can equal header.size, which inserts after the last column.
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(R.string.composer_table_insert_right),
                                color = zenmeRexColors.onCard
                            )
                        },
                        onClick = {
                            change(table, layout, table.insertColumn(column + 1))
                            open = false
                        }
                    )
                    // Disabled when only one column is left, so this item never removes the last
                    // column.
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(R.string.composer_table_delete_column),
                                color = zenmeRexColors.onCard
                            )
                        },
                        enabled = table.header.size > 1,
                        onClick = {
                            change(table, layout, table.deleteColumn(column))
                            open = false
                        }
                    )
                    tableMenuDivider()
                    // Disabled on the first column and, below, on the last, so a move never leaves
                    // the column range.
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(R.string.composer_table_move_left_two_words),
                                color = zenmeRexColors.onCard
                            )
                        },
                        enabled = column > 0,
                        onClick = {
                            change(table, layout, table.moveColumnLeftTwoWords(column))
                            open = false
                        }
                    )
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(R.string.composer_table_move_right_two_words),
                                color = zenmeRexColors.onCard
                            )
                        },
                        enabled = column < table.header.size - 1,
                        onClick = {
                            change(table, layout, table.moveColumnRightTwoWords(column))
                            open = false
                        }
                    )
                    tableMenuDivider()
                    // Switches to the width page without closing, so the menu stays open.
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(R.string.composer_table_column_width),
                                color = zenmeRexColors.onCard
                            )
                        },
                        trailingIcon = {
                            Icon(
                                Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                                contentDescription = null
                            )
                        },
                        onClick = { page = MenuPage.WidthPicker }
                    )
                    tableMenuDivider()
                    // Unlike the other items, this does not go through change. The menu is closed
                    // before onRemove runs.
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(R.string.composer_table_delete),
                                color = zenmeRexColors.onCard
                            )
                        },
                        onClick = {
                            open = false
                            onRemove()
                        }
                    )
                }
            }
        }
    }
}
