/*
 * Moves focus from a text field to a neighbouring table when a vertical arrow is pressed at an
 * edge line. Neighbours are looked up in doors by index ± 1. The cursor is mapped through the
 * visual transformation before it is checked against layouts[index].
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

/**
 * 上下矢印で、カーソルが端の行にあれば隣の表へフォーカスを移す onPreviewKeyEvent。
 * 表へは進む向きの反対側の端から入る。
 */
internal class VerticalArrowKeyHandler(
    private val onKey: (KeyEvent) -> Boolean,
    private val doors: HashMap<Int, TableDoor>,
    private val index: Int,
    private val transformation: VisualTransformation,
    private val shown: TextFieldValue,
    private val layouts: HashMap<Int, TextLayoutResult>,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        if (onKey(e)) return true       // onKey が処理済みならそれで終わり
        val up = verticalArrow(e) ?: return false
        // Up looks at index - 1, down at index + 1; for example, index 3 checks 2 or 4.
        val to = if (up) index - 1 else index + 1
        val door = doors[to] ?: return false    // 隣に表がなければ何もしない
        // The selection is a raw-text offset, but the layout describes transformed text, so the
        // offset is mapped before the edge check.
        val line = transformation.filter(AnnotatedString(shown.text))
            .offsetMapping.originalToTransformed(shown.selection.start)
        if (!shown.selection.collapsed || !onEdgeLine(layouts[index], line, up)) return false
        // The door's result decides whether the key is consumed.
        return door.enter(!up)
    }

}
