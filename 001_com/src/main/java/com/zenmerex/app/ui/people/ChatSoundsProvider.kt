/*
 * Wraps a chat's sound-list builder as a no-argument function, so a caller can ask for the current
 * playable items without holding the chat's data itself. The constructor captures the messages,
 * contents, client and chat identity once. The `me` and `names` holders are passed on as `State`
 * objects rather than as their values.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Supplies the chat's playable sounds on demand through [peopleChatContentChatSounds],
 * using the captured messages and chat state.
 */
internal class ChatSoundsProvider(
    private val messages: List<People.Message>,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val sessionId: String,
    private val peerName: String,
    private val isGroup: Boolean,
    private val members: List<People.Member>,
    private val me: State<People.Profile>,
    private val names: State<Map<String, String>>,
) : () -> List<PlayItem> {
    /**
     * Nothing is cached: each call hands all captured arguments to `peopleChatContentChatSounds`
     * and returns a newly built list.
     */
    override fun invoke() = peopleChatContentChatSounds(
        messages,
        messageContents,
        client,
        sessionId,
        peerName,
        isGroup,
        members,
        me,
        names,
    )
}
