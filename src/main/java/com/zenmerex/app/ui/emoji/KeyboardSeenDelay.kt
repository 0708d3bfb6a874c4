package com.zenmerex.app.ui.emoji

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Grace period, then register that the real keyboard has actually opened. */
internal suspend fun keyboardSeenDelay(
    ime: Dp,
    state: EmojiKeyboardState,
) {
    // The ime value passed in is checked only after this 300ms wait.
    delay(300)
    // Insets of 160dp or less never count as an opened keyboard.
    if (ime > 160.dp) state.keyboardSeen(ime)
}
