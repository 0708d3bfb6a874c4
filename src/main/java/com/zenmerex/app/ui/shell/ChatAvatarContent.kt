/*
 * Draws a chat's avatar at a fixed 40 dp by handing the client, chat, display name and a chosen id
 * to ChatAvatar. ChatRowContent supplies the peer.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.people.ChatAvatar

class ChatAvatarContent(
    private val client: HappierClient,
    private val chat: SessionInfo,
    private val name: String,
    private val peer: People.Member?,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // Falls back to the chat id when there is no peer
        ChatAvatar(client, chat, name, peer?.id ?: chat.id, 40.dp)
    }
}
