/*
 * Builds a no-argument callback that hands one chat item to speakAnswer, along with the displayed
 * chat, host, controller, message contents and optional client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient

// Listen to a past answer aloud.
private class SpeakAnswerAction(
    val item: ChatItem,
    val displayChat: ChatRef,
    val host: ChatScreenHost,
    val controller: ChatController,
    val messageContents: SessionMessageContents,
    val client: HappierClient?,
) : () -> Unit {
    override fun invoke() {
        // The item must be a ChatItem.AgentText; the cast throws otherwise.
        speakAnswer(
            displayChat, host, controller, messageContents,
            client, item as ChatItem.AgentText,
        )
    }
}
