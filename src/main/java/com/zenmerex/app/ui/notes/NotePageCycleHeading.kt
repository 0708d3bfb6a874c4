/*
 * Wraps a MarkdownInput as a function value that passes each TextFieldValue to cycleHeading and
 * returns its result.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.ui.chat.MarkdownInput

private class NotePageCycleHeading(
  private val receiver: MarkdownInput,
) : (TextFieldValue) -> TextFieldValue {
  override fun invoke(p1: TextFieldValue): TextFieldValue {
    return receiver.cycleHeading(p1)
  }
}
