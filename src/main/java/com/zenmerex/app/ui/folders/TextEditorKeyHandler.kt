package com.zenmerex.app.ui.folders

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.ui.chat.formattingShortcut

// Обработчик клавиш редактора: в markdown применяет шорткат форматирования к тексту
// и сообщает, что событие обработано.
class TextEditorKeyHandler(
    private val markdown: Boolean,
    private val valueState: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {
    /**
     * Returning true marks the key as consumed, so the field does not handle it again. Plain-text
     * editors never consume a key here.
     */
    override fun invoke(e: KeyEvent): Boolean {
        val format = if (markdown) formattingShortcut(e) else null
        // The text changes only when a formatting shortcut matched.
        if (format != null) valueState.value?.let { valueState.value = format(it) }
        return format != null
    }
}
