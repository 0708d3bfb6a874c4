/*
 * Closes the emoji keyboard while message selection is active.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.ui.emoji.EmojiKeyboardState

/** Пока идёт выбор сообщений, закрываем эмодзи-клавиатуру. */
internal fun closeEmojiIfSelecting(emoji: EmojiKeyboardState, selecting: MutableState<Set<String>?>) {
    // Null means not selecting; an empty set still closes the keyboard.
    if (selecting.value != null) emoji.close()
}
