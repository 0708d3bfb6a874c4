package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A single editable table cell.
//
// [selectOnStart] seeds the cell with its whole text selected; otherwise the caret starts at the end.
// [caretToStart] moves the caret to the start once and then reports it through [onCaretPlaced].
@Composable
private fun TableCell(
    text: String,
    header: Boolean,
    width: Dp,
    align: CellAlign,
    selectOnStart: Boolean,
    caretToStart: Boolean,
    modifier: Modifier,
    onFocus: () -> Unit,
    onCaretPlaced: () -> Unit,
    onChange: (String) -> Unit,
    onPasteCells: (List<List<String>>) -> Unit,
    onArrow: (Boolean) -> Boolean,
    onKey: (KeyEvent) -> Boolean,
) {
    val focus = LocalFocusManager.current
    // Remembered without a key, so later changes to text do not reseed the selection; the shown
    // value covers that case.
    var local by remember { mutableStateOf(TextFieldValue(text, if (selectOnStart) TextRange(0, text.length) else TextRange(text.length))) }
    // Keep the local value (caret, selection) while its trimmed text still matches [text];
    // otherwise show [text] with the caret at the end.
    val shown = if (local.text.trim() == text) local else TextFieldValue(text, TextRange(text.length))
    // Tracks the previous focus state so onFocus fires only on a change from unfocused to focused,
    // not on repeated focused reports.
    var focused by remember { mutableStateOf(false) }
    // A plain array rather than state, so storing each new layout result does not trigger
    // recomposition.
    val laidOut = remember { arrayOfNulls<TextLayoutResult>(1) }
    // Keyed on the flag, so the caret jumps to the start only when caretToStart becomes true, not
    // on every recomposition.
    LaunchedEffect(caretToStart) {
        if (caretToStart) {
            // Uses the shown text, so a stale local value is replaced along with the caret.
            local = TextFieldValue(shown.text, TextRange(0))
            // Lets the caller clear the flag so a later request can fire the effect again.
            onCaretPlaced()
        }
    }
    val toolbar = remember { FormattingToolbar() }
    FormattingHost(toolbar, false, false, {}) {
        val align_ = when (align) {
            CellAlign.Center -> TextAlign.Center
            CellAlign.End -> TextAlign.End
            else -> TextAlign.Start
        }
        InlineTextField(
            value = shown,
            onValueChange = fun(next: TextFieldValue) {
                // A multi-row paste is handed to the grid as cells instead of being kept in this cell.
                val paste = ComposerTables.ownPaste(text.length, next.text.length)
                // A null from either step treats the change as an ordinary edit of this cell.
                val cells = paste?.let { ComposerTables.pasteRows(next.text, it) }
                if (cells != null) {
                    onPasteCells(cells)
                } else {
                    // The raw value is kept so caret and selection survive while its trimmed text
                    // still equals text.
                    local = next
                    onChange(next.text)
                }
            },
            modifier = modifier,
            textStyle = TextStyle(
                color = Color.White,
                fontWeight = if (header) FontWeight.Bold else FontWeight.Normal,
                fontSize = 14.sp, lineHeight = 20.sp, textAlign = align_
            ),
            cursorColor = Color.White,
            singleLine = true,
            fillsContainer = false,
            fieldWidth = width,
            onLayout = { laidOut[0] = it },
            onFocusChange = { isFocused ->
                if (isFocused && !focused) onFocus()
                focused = isFocused
            },
            wordNav = ComposerTables::wordOffset,
            onKey = onKey, onArrow = onArrow,
            onImeAction = { focus.clearFocus(force = true) },
            // Unfocused cells draw without a border; header cells get a tinted fill.
            decorationOverrideFor = { f ->
                if (!f) InlineDecoration(rest = Modifier.fillMaxWidth(), padding = PaddingValues(0.dp), borderColor = Color.Transparent, fill = if (header) Color(0x1A67C071) else Color.Transparent)
                else null
            }
        )
    }
}

private fun composerTextAreaFocusText(focusTextDelegate: MutableState<TextFieldValue?>): TextFieldValue? { return focusTextDelegate.value }

private fun setComposerTextAreaFocusText(focusTextDelegate: MutableState<TextFieldValue?>, value: TextFieldValue?) { focusTextDelegate.value = value }

// The text area's value change: a paste that ComposerTables turns into a table replaces [next].
// The focus text keeps the upgraded value, which is null when there was no table.
private fun composerTextAreaChange(current: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, focusTextDelegate: MutableState<TextFieldValue?>, next: TextFieldValue) {
    // Null means the paste did not become a table; the edit then passes through unchanged and the
    // focus text is cleared.
    val upgraded = ComposerTables.pastedTable(current, next)
    setComposerTextAreaFocusText(focusTextDelegate, upgraded)
    onValueChange(upgraded ?: next)
}

private fun tableGridStored(storedDelegate: MutableState<GridLayout>): GridLayout { return storedDelegate.value }

private fun setTableGridStored(storedDelegate: MutableState<GridLayout>, layout: GridLayout) { storedDelegate.value = layout }

private fun tableGridRowKey(rowKeyDelegate: MutableState<Long?>): Long? { return rowKeyDelegate.value }

private fun setTableGridRowKey(rowKeyDelegate: MutableState<Long?>, value: Long?) { rowKeyDelegate.value = value }

private fun tableGridColumnKey(columnKeyDelegate: MutableState<Long?>): Long? { return columnKeyDelegate.value }

private fun setTableGridColumnKey(columnKeyDelegate: MutableState<Long?>, value: Long?) { columnKeyDelegate.value = value }

private fun tableGridFocusAt(focusAtDelegate: MutableState<Pair<MdTable, Pair<Int, Int>>>): Pair<MdTable, Pair<Int, Int>> { return focusAtDelegate.value }

private fun setTableGridFocusAt(focusAtDelegate: MutableState<Pair<MdTable, Pair<Int, Int>>>, pair: Pair<MdTable, Pair<Int, Int>>) { focusAtDelegate.value = pair }

private fun tableGridCaretAt(caretAtDelegate: MutableState<Pair<Long, Long>>): Pair<Long, Long> { return caretAtDelegate.value }

private fun setTableGridCaretAt(caretAtDelegate: MutableState<Pair<Long, Long>>, pair: Pair<Long, Long>) { caretAtDelegate.value = pair }

// The row key at index [r] of [layout], or -1 for a negative index.
private fun tableGridRowKeyAt(layout: GridLayout, r: Int): Long { return if (r < 0) -1L else layout.rows[r] }

// Records the caret target and tries to focus the cell at ([r], [c]); false when no requester is
// registered for it or requesting focus throws.
private fun tableGridGoTo(layout: GridLayout, requesters: HashMap<Pair<Int, Int>, FocusRequester>, caretAtDelegate: MutableState<Pair<Long, Long>>, r: Int, c: Int): Boolean {
    // The caret target is recorded even if focusing fails; c must be a valid column index, while a
    // negative r stores row key -1.
    setTableGridCaretAt(caretAtDelegate, tableGridRowKeyAt(layout, r) to layout.columns[c])
    val requester = requesters[r to c]
    // An exception from requestFocus is turned into false instead of escaping.
    return if (requester != null) runCatching { requester.requestFocus() }.isSuccess else false
}

// Stores the new layout, remembers where focus should land and reports a changed table.
private fun tableGridChange(layout: GridLayout, table: MdTable, onChange: (MdTable) -> Unit, storedDelegate: MutableState<GridLayout>, rowKeyDelegate: MutableState<Long?>, columnKeyDelegate: MutableState<Long?>, focusAtDelegate: MutableState<Pair<MdTable, Pair<Int, Int>>>, next: MdTable, target: GridLayout, focusTarget: Pair<Int, Int>?) {
    // The layout is stored even when the table itself is unchanged.
    setTableGridStored(storedDelegate, target)
    // getOrNull stores null keys instead of throwing when the focus target lies outside the new
    // layout; focus is tied to next so it applies to that table.
    if (focusTarget != null) { setTableGridRowKey(rowKeyDelegate, target.rows.getOrNull(focusTarget.first)); setTableGridColumnKey(columnKeyDelegate, target.columns.getOrNull(focusTarget.second)); setTableGridFocusAt(focusAtDelegate, next to focusTarget) }
    // onChange is skipped when only the layout or focus changed.
    if (next != table) onChange(next)
}
