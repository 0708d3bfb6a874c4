package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient

private class SpeakAnswerAction(
    private val displayChat: ChatRef,
    private val host: ChatScreenHost,
    private val controller: ChatController,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val item: ChatItem,
) : () -> Unit {
    /**
     * The item must be a ChatItem.AgentText. Any other subtype makes this cast throw
     * ClassCastException on invoke.
     */
    override fun invoke() = speakAnswer(displayChat, host, controller, messageContents, client, item as ChatItem.AgentText)
}
