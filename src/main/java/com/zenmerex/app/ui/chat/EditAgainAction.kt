package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

// "Edit again": put this prompt back in the composer, along with the reply it was answering.
private class EditAgainAction(
    val controller: ChatController,
    val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless item is ChatItem.User; replyTo is restored only when
        // non-null.
        controller.editAgain((item as ChatItem.User).text)
        (item as ChatItem.User).replyTo?.let(controller::replyTo)
    }
}
