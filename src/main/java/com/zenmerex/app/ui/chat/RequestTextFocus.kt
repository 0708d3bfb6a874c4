/*
 * When requested, gives focus to the text field at index if the cursor lies inside the part,
 * creating and caching its FocusRequester on first use.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

/** requestInputFocus のとき、カーソルがパート上にあるときだけそのフィールドへフォーカス。 */
internal class RequestTextFocus(
    private val requestInputFocus: Boolean,
    private val part: FieldPart,
    private val value: TextFieldValue,
    private val textFocus: HashMap<Int, FocusRequester>,
    private val index: Int,
) {

    operator fun invoke() {
        if (!requestInputFocus) return
        // Any FieldPart other than Text throws ClassCastException here.
        val text = part as FieldPart.Text
        // Both bounds are inclusive: with start 5 and end 10, a cursor at 10 still matches.
        if (value.selection.start in text.start..text.end) {
            textFocus.getOrPut(index) { FocusRequester() }.requestFocus()
        }
    }
}
