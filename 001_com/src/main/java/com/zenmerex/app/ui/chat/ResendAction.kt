/*
 * Resends the bound item's text; invoking it throws unless the item is a ChatItem.User.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

private class ResendAction(private val controller: ChatController, private val item: ChatItem) : () -> Unit {
    override fun invoke() = controller.resend((item as ChatItem.User).text)
}
