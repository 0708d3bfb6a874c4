/*
 * Key handler for table cells: after onKey declines, a vertical arrow with a collapsed cursor on
 * the edge line facing the arrow is passed to onArrow.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue

/** 表のセルで、カーソルが端の行にあるとき上下矢印を onArrow へ渡す onPreviewKeyEvent。 */
internal class VerticalArrowCellHandler(
    private val onKey: (KeyEvent) -> Boolean,
    private val shown: TextFieldValue,
    private val laidOut: Array<TextLayoutResult>,
    private val onArrow: (Boolean) -> Boolean,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        if (onKey(e)) return true       // onKey が処理済みならそれで終わり
        // Keys that are not vertical arrows (null) return false and are not consumed.
        val up = verticalArrow(e) ?: return false
        // Only laidOut[0] is checked, against the raw selection start; a range selection or a
        // non-edge line passes the key on.
        return shown.selection.collapsed &&
            onEdgeLine(laidOut[0], shown.selection.start, up) && onArrow(up)
    }

}
