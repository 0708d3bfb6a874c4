package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppBasicTextField

/**
 * Horizontal inset on each side of the cell text. The vertical inset is a fixed 8.dp.
 */
private val CellPadding: Dp = 10.dp

/**
 * Content of a fixed-width table cell: a text field that shows [shown], moves focus on to the next
 * cell on Enter, hands pasted grids to [onPasteCells] and reports edited text to [onChange].
 */
@Composable
private fun tableCellContent(
    text: String,
    header: Boolean,
    align: CellAlign?,
    onChange: (String) -> Unit,
    focus: FocusManager,
    modifier: Modifier,
    width: Dp,
    onFocus: () -> Unit,
    onKey: (KeyEvent) -> Boolean,
    shown: TextFieldValue,
    laidOut: Array<TextLayoutResult?>,
    onArrow: (FocusDirection) -> Unit,
    onPasteCells: (List<List<String>>) -> Unit,
    localState: MutableState<TextFieldValue>,
    focusedState: MutableState<Boolean>,
) {
    var local by localState
    var focused by focusedState
    val color = MaterialTheme.colorScheme.onSurface
    // A null or Start align falls back to TextAlign.Start, and header cells are drawn SemiBold.
    val style =
        MaterialTheme.typography.bodyMedium.copy(
            color = color,
            fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = when (align) {
                CellAlign.Center -> TextAlign.Center
                CellAlign.End -> TextAlign.End
                else -> TextAlign.Start
            },
        )
    val cursor = SolidColor(MaterialTheme.colorScheme.primary)
    val options =
        KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Next,
        )
    // The keyboard's Next action moves focus the same way as a typed Enter does.
    val actions =
        KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Next) })
    AppBasicTextField(
        modifier =
            modifier
                .width(width)
                .fillMaxHeight()
                .background(
                    if (header) {
                        MaterialTheme.colorScheme.surfaceContainerHighest
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerHigh
                    },
                )
                .padding(horizontal = CellPadding, vertical = 8.dp)
                .onFocusChanged {
                    // Tracked so the Enter branch in onValueChange acts only while this cell holds
                    // focus.
                    focused = it.isFocused
                    if (it.isFocused) onFocus()
                }
                .onPreviewKeyEvent(TableCellKeyHandler(onKey, shown, laidOut, onArrow))
                .semantics {
                    // The screen-reader label says whether the field is a column header or an
                    // ordinary cell.
                    contentDescription = if (header) "Заголовок столбца" else "Ячейка таблицы"
                },
        value = shown,
        onValueChange = { v ->
            val p = ComposerTables.pastedGrid(shown, v)
            if (p != null) {
                // Only the trimmed top-left value of a pasted grid stays in this cell, with the
                // cursor after it. The whole grid, this value included, goes to onPasteCells to
                // spread over the table.
                val head = p[0][0].trim()
                local =
                    TextFieldValue(
                        text = head,
                        selection = TextRange(head.length),
                    )
                onPasteCells(p)
                // A paste skips onChange, so this cell's edit reaches the caller only through
                // onPasteCells.
                return@AppBasicTextField
            }
            // An Enter typed into the cell moves focus to the next cell instead of inserting a newline.
            if (v.text == shown.text.substring(0, shown.selection.min) + "\n" + shown.text.substring(shown.selection.max)) {
                // focused is cleared before moving on, so a second Enter change arriving before
                // focus leaves still moves focus only once.
                if (focused) {
                    focused = false
                    focus.moveFocus(FocusDirection.Next)
                }
                // local is not updated, so the newline never enters the cell text.
                return@AppBasicTextField
            }
            val cleaned = v.copy(text = v.text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' '))
            local = cleaned
            if (cleaned.text.trim() != text) onChange(cleaned.text)
        },
        textStyle = style,
        cursorBrush = cursor,
        keyboardOptions = options,
        keyboardActions = actions,
        onTextLayout = { laidOut[0] = it },
    )
}
