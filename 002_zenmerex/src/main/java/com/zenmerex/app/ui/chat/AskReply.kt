/*
 * Turns a fragment of text into a reply to the referenced message, with the fragment as the quoted
 * text.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.Replies

private class AskReply(private val controller: com.zenmerex.app.ui.chat.ChatController, private val ref: com.zenmerex.app.core.model.ReplyRef) :
    (String) -> Unit {
    override fun invoke(fragment: String) {
        // If Replies.excerpt returns blank text, the fragment is trimmed and cut to 300 characters
        // and used instead.
        controller.replyTo(
            ref.copy(
                text = Replies.excerpt(fragment).ifBlank { fragment.trim().take(300) },
            ),
        )
    }
}
