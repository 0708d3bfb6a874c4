package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * While the picker is open and not searching, closes it once the IME rises back to about the
 * keyboard height after having been hidden.
 */
internal fun closeOnImeHide(
    state: EmojiKeyboardState,
    ime: Dp,
    imeWasLow: MutableState<Boolean>,
) {
    if (!state.open || state.searching) return
    // 40dp is the same low threshold that imeWasLowCheck uses.
    if (ime < 40.dp) imeWasLow.value = true
    // There is 24dp of slack: with keyboardHeight 300dp, this closes once ime reaches 276dp.
    if (imeWasLow.value && ime >= state.keyboardHeight - 24.dp) state.close()
}
