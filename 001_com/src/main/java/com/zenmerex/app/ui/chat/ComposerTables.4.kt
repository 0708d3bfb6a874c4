package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppBasicTextField
import java.util.HashMap

/**
 * Renders one text part of the composer. The field shows only this part's slice of the whole
 * value, and every edit is merged back into the full value.
 */
@Composable
private fun composerTextAreaItem(
    value: TextFieldValue,
    part: FieldPart,
    requestInputFocus: Boolean,
    textFocus: HashMap<Int, FocusRequester>,
    index: Int,
    onKey: (KeyEvent) -> Boolean,
    doors: HashMap<Int, TableDoor>,
    transformation: VisualTransformation,
    layouts: HashMap<Int, TextLayoutResult>,
    onValueChange: (TextFieldValue) -> Unit,
    textStyle: TextStyle,
    focusText: MutableState<TextFieldValue>,
) {
    val shown = ComposerTables.sub(value, part as FieldPart.Text)
    // Keyed on the flag, so the effect runs again each time focus is requested. Only the part
    // whose range holds the caret start takes focus, and the range includes both ends.
    LaunchedEffect(requestInputFocus) {
        if (requestInputFocus && value.selection.start in part.start..part.end) {
            // requestFocus can throw when the requester is not yet attached to a composed node, so
            // a failure here is ignored.
            runCatching { textFocus[index]?.requestFocus() }
        }
    }
    // The edit covers only the shown slice; withText splices it back into the full value before it
    // is passed on.
    AppBasicTextField(
        value = shown,
        onValueChange = { next ->
            changeText(value, onValueChange, focusText, ComposerTables.withText(value, part as FieldPart.Text, next))
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .focusRequester(textFocus.getOrPut(index) { FocusRequester() })
            .onPreviewKeyEvent { event ->
                if (onKey(event)) return@onPreviewKeyEvent true
                val up = when {
                    // Key-up and other event types pass through, so a single press is never
                    // handled twice.
                    event.type != KeyEventType.KeyDown -> return@onPreviewKeyEvent false
                    event.key == Key.DirectionUp -> true
                    event.key == Key.DirectionDown -> false
                    else -> return@onPreviewKeyEvent false
                }
                // Without a table door on that side the arrow falls through to normal caret
                // movement.
                val door = doors[if (up) index - 1 else index + 1] ?: return@onPreviewKeyEvent false
                // Before the first layout has arrived there is no line information, so the key is
                // not handled.
                val layout = layouts[index] ?: return@onPreviewKeyEvent false
                // The layout is of the transformed text, so the caret must be mapped into
                // transformed offsets before looking up its line.
                val caret = transformation.filter(shown.annotatedString).offsetMapping
                    .originalToTransformed(shown.selection.end)
                val line = layout.getLineForOffset(caret)
                // Only hand the arrow to the neighbouring table from the first or last line.
                (if (up) line == 0 else line == layout.lineCount - 1) && door.enter(!up)
            }
            .semantics {
                // The first text part gets a different accessibility label from the parts after
                // it.
                contentDescription = if (index == 0) "Сообщение" else "Сообщение, продолжение"
            },
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        visualTransformation = transformation,
        onTextLayout = { layout -> layouts[index] = layout },
    )
}

private fun composerTextAreaTableChange(
    onValueChange: (TextFieldValue) -> Unit,
    value: TextFieldValue,
    part: FieldPart,
    table: MdTable,
) {
    onValueChange(ComposerTables.withTable(value, part as FieldPart.Table, table))
}

private fun composerTextAreaMove(
    index: Int,
    parts: List<FieldPart>,
    textFocus: HashMap<Int, FocusRequester>,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    columnScope: ColumnScope,
    focusText: MutableState<TextFieldValue>,
    up: Boolean,
): Boolean {
    val next = if (up) index - 1 else index + 1
    val neighbour = parts.getOrNull(next) as? FieldPart.Text
    val nextFocus = textFocus[next]
    return when {
        // Going up from the first part prepends a newline, giving an empty line above with the
        // caret at offset 0.
        up && index == 0 -> {
            val padded = TextFieldValue("\n" + value.text, TextRange(0))
            setFocusText(focusText, padded)
            onValueChange(padded)
            true
        }
        // The move fails when the neighbour is not a text part or has not registered a requester
        // yet.
        neighbour == null || nextFocus == null -> false
        else -> {
            // Put the caret on that neighbour's edge nearest the part being left.
            onValueChange(value.copy(selection = TextRange(if (up) neighbour.end else neighbour.start)))
            columnScope.runCatching { nextFocus.requestFocus() }
            true
        }
    }
}

/**
 * Enters the grid from the text just above (at the header row) or just below (at the last
 * row). Returns whether the move took place.
 */
private fun tableGridFromAbove(
    table: MdTable,
    layout: GridLayout,
    requesters: HashMap<Pair<Int, Int>, FocusRequester>,
    caretAt: MutableState<Pair<Long, Long>?>,
    fromAbove: Boolean,
): Boolean = tableGridGoTo(layout, requesters, caretAt, if (fromAbove) -1 else table.rows.size - 1, 0)

/**
 * Row -1 is the header, so getOrNull gives a null row key there; c must be a valid column index.
 */
private fun tableGridSelectKeys(
    layout: GridLayout,
    r: Int,
    c: Int,
    rowKey: MutableState<Long?>,
    columnKey: MutableState<Long?>,
) {
    setRowKey(rowKey, layout.rows.getOrNull(r))
    setColumnKey(columnKey, layout.columns[c])
}

/**
 * Writes a cell's new text into the table.
 */
private fun tableGridCellChanged(onChange: (MdTable) -> Unit, table: MdTable, r: Int, c: Int, text: String) {
    onChange(table.withCell(r, c, text))
}

/**
 * Pastes a block of cells starting at (r, c) and refits the layout to the resulting table.
 */
private fun tableGridPaste(
    table: MdTable,
    r: Int,
    c: Int,
    layout: GridLayout,
    onChange: (MdTable) -> Unit,
    stored: MutableState<GridLayout>,
    rowKey: MutableState<Long?>,
    columnKey: MutableState<Long?>,
    focusAt: MutableState<Pair<Long, Long>?>,
    cells: List<String>,
) {
    // The paste may add rows or columns, so the layout is refitted to the grown size.
    val grown = table.pasted(r, c, cells)
    tableGridChange(layout, table, onChange, stored, rowKey, columnKey, focusAt, grown, layout.fit(grown.rows.size, grown.columns))
}

// Up/down moves between rows; past the header or the last row the arrow leaves the
// table through onLeave.
private fun tableGridMove(
    r: Int,
    table: MdTable,
    c: Int,
    onLeave: (Boolean) -> Boolean,
    layout: GridLayout,
    requesters: HashMap<Pair<Int, Int>, FocusRequester>,
    caretAt: MutableState<Pair<Long, Long>?>,
    up: Boolean,
): Boolean {
    val target = if (up) r - 1 else r + 1
    // Row -1 is the header, so the valid range runs from -1 to the last data row.
    return if (target in -1..table.rows.size - 1) {
        tableGridGoTo(layout, requesters, caretAt, target, c)
    } else {
        onLeave(up)
    }
}

/**
 * Resizes column `c` by a drag of `by` pixels. Only that column's width is written; it starts
 * from the stored width or, when there is none, from the measured width in `own`.
 */
private fun tableGridDrag(
    table: MdTable,
    c: Int,
    own: List<Dp>,
    density: Density,
    stored: MutableState<GridLayout>,
    by: Float,
) {
    // Fitting first makes sure column c has a slot in the stored widths.
    val layout = storedLayout(stored).fit(table.rows.size, table.columns)
    // A null width means none has been stored yet, so the drag starts from the measured width.
    val now = layout.widths[c] ?: own[c]
    with(density) {
        // The drag arrives in pixels and is converted to Dp with the current density.
        setStoredLayout(stored, layout.withWidth(c, ColumnWidths.dragged(now, by.toDp())))
    }
}

/**
 * Clearing the width lets the column go back to its measured width.
 */
private fun tableGridClearWidth(layout: GridLayout, c: Int, stored: MutableState<GridLayout>) {
    setStoredLayout(stored, layout.withWidth(c, null))
}

/**
 * Adds a column after column `c`, with a matching slot in the layout.
 */
private fun tableGridAddColumn(
    table: MdTable,
    c: Int,
    layout: GridLayout,
    onChange: (MdTable) -> Unit,
    stored: MutableState<GridLayout>,
    rowKey: MutableState<Long?>,
    columnKey: MutableState<Long?>,
    focusAt: MutableState<Pair<Long, Long>?>,
) {
    // The column is inserted at c + 1 in both the table and the layout, so width slots stay lined
    // up with the data.
    tableGridChange(layout, table, onChange, stored, rowKey, columnKey, focusAt, table.addColumn(c), layout.withColumn(c + 1))
}

private fun tableMenuRemove(onRemove: () -> Unit, open: MutableState<Boolean>) {
    // The menu is closed before the part is removed.
    setTableMenuOpen(open, false)
    onRemove()
}

// The layout drops the same column as the data.
private fun tableMenuRemoveColumn(
    change: (MdTable, GridLayout, Pair<Long, Long>?) -> Unit,
    table: MdTable,
    column: Int,
    layout: GridLayout,
    open: MutableState<Boolean>,
) {
    setTableMenuOpen(open, false)
    change(table.removeColumn(column), layout.withoutColumn(column), null)
}

private fun tableMenuRemoveRow(
    change: (MdTable, GridLayout, Pair<Long, Long>?) -> Unit,
    table: MdTable,
    row: Int,
    layout: GridLayout,
    open: MutableState<Boolean>,
) {
    setTableMenuOpen(open, false)
    change(table.removeRow(row), layout.withoutRow(row), null)
}
