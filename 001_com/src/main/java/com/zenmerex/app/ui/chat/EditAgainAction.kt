/*
 * Callback for a user item: it sends the item's text to controller.editAgain, then sends replyTo,
 * when it is not null, to controller.replyTo.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

private class EditAgainAction(
    private val controller: ChatController,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException for any item that is not ChatItem.User.
        controller.editAgain((item as ChatItem.User).text)
        item.replyTo?.let(controller::replyTo)
    }
}
