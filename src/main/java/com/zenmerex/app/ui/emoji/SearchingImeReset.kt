package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.MutableState

/** Clears the "keyboard was low" marker when a search starts. */
internal fun searchingImeReset(
    state: EmojiKeyboardState,
    imeWasLow: MutableState<Boolean>,
) {
    // This only clears; when not searching, the marker is left unchanged.
    if (state.searching) imeWasLow.value = false
}
