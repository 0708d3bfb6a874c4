package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.ui.emoji.EmojiKeyboardState

/** Selecting messages closes the emoji keyboard. */
fun closeEmojiOnSelect(emoji: EmojiKeyboardState, selecting: MutableState<Set<String>?>) {
    // Only null means not selecting; an empty set still closes it.
    if (selecting.value != null) emoji.close()
}
