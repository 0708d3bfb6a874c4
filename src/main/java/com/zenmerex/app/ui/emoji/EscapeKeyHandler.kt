package com.zenmerex.app.ui.emoji

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Closes the picker when Escape is pressed; only that key event is consumed.
 */
internal class EscapeKeyHandler(
    private val state: EmojiKeyboardState,
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown matches, so Escape's KeyUp and all other keys are returned unconsumed.
     */
    override fun invoke(e: KeyEvent): Boolean =
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
            state.close()
            true
        } else {
            false
        }
}
