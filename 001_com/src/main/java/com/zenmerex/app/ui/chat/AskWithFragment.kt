/*
 * Starts a reply to the referenced message, quoting the fragment the user picked.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef

// То же, что ответ, но с уже вставленным фрагментом.
internal class AskWithFragment(
    private val controller: ChatController,
    private val ref: ReplyRef,
) : (String) -> Unit {
    override fun invoke(fragment: String) {
        // A blank excerpt falls back to the trimmed fragment, cut to 300 characters.
        val exact = Replies.excerpt(fragment).ifBlank { fragment.trim().take(300) }
        controller.replyTo(ref.copy(selectedText = exact))
    }
}
