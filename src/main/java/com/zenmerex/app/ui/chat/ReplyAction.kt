package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ReplyRef

/**
 * No-argument callback that starts a reply to the stored ReplyRef through the chat controller.
 */
private class ReplyAction(private val controller: com.zenmerex.app.ui.chat.ChatController, private val ref: ReplyRef) :
    () -> Unit {
    override fun invoke() = controller.replyTo(ref)
}
