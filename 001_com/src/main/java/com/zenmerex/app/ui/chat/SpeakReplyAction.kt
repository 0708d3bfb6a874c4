/*
 * Binds one chat item and its screen context into a no-argument callback that passes them to
 * speakAnswer, the same call SpeakAnswerAction makes.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient

/** Reads a finished reply aloud. */
internal class SpeakReplyAction(
    private val item: ChatItem,
    private val displayChat: ChatRef,
    private val host: ChatScreenHost,
    private val controller: ChatController,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
) : () -> Unit {
    override fun invoke() {
        // The cast requires a ChatItem.AgentText; any other item type throws ClassCastException
        // when invoked.
        speakAnswer(
            chat = displayChat, host = host, controller = controller,
            messageContents = messageContents, client = client, item = item as ChatItem.AgentText,
        )
    }
}
