package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.MessagePresentation

/** Counts the emoji in a text. The count comes from [MessagePresentation]
 *  rather than from a counter of our own. */
object EmojiOnly {
    /**
     * Returns whatever MessagePresentation counts; the emoji rule lives there.
     */
    fun count(text: String): Int = MessagePresentation.emojiCount(text)
}
