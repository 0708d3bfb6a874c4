/*
 * Wraps speakAnswer as a no-argument callback. It holds the chat, host, controller, message
 * contents and client that the call needs, so a handler can start read-aloud for one item.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient

/** Reads a finished reply aloud. */
internal class SpeakAnswerAction(
    private val item: ChatItem,
    private val displayChat: ChatRef,
    private val host: ChatScreenHost,
    private val controller: ChatController,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
) : () -> Unit {
    override fun invoke() {
        // Only ChatItem.AgentText items work here; any other subtype makes this cast throw
        // ClassCastException.
        speakAnswer(
            chat = displayChat, host = host, controller = controller,
            messageContents = messageContents, client = client, item = item as ChatItem.AgentText,
        )
    }
}
