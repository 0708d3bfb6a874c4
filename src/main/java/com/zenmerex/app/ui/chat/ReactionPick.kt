package com.zenmerex.app.ui.chat

import com.zenmerex.app.ui.emoji.EmojiKeyboardState

/** Reaction picker state and the callback that applies a pick. */
class ReactionPick(
    val chosen: String?,
    val readers: ReadersLine? = null,
    val emoji: EmojiKeyboardState? = null,
    val reactors: ReactorsLine? = null,
    val pick: (String?) -> Unit,
) {
    /**
     * Tapping the already chosen emoji passes null, clearing the reaction.
     */
    fun quick(emoji: String) {
        pick(emoji.takeUnless { it == chosen })
    }
}
