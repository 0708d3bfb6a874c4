package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

/** Resends the text of a user message. */
internal class ResendAction(
    private val controller: ChatController,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        // Precondition: item must be ChatItem.User, otherwise the cast throws ClassCastException.
        controller.resend((item as ChatItem.User).text)
    }
}
