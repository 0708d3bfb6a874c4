package com.zenmerex.app.ui.emoji

import kotlinx.coroutines.delay

/**
 * If the hand-over to the system keyboard is still pending after a short wait, closes the picker.
 */
internal suspend fun closeAfterToKeyboardDelay(state: EmojiKeyboardState) {
    if (!state.toKeyboard) return
    delay(900)
    // The flag is rechecked after the wait, so if toKeyboard was cleared meanwhile, the picker
    // stays open.
    if (state.toKeyboard) state.close()
}
