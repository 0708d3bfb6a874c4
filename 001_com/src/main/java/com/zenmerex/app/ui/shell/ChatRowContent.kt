/*
 * Renders a chat as a clickable page row. The row is titled with the given name, shows how
 * recently the chat was active, and uses an avatar built from the chat's peer.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.sessions.relativeTime

class ChatRowContent(
    private val chat: SessionInfo,
    private val onOpenChat: (String) -> Unit,
    private val name: String,
    private val me: State<People.Profile?>,
    private val client: HappierClient,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // While no profile is present, a null id is passed to peer resolution.
        val peer = People.peerOf(chat, me.value?.id)
        // Keyed on both callback and chat, so the same click object is reused until either
        // changes.
        val onClick = androidx.compose.runtime.remember(onOpenChat, chat) { OpenChatChatAction(onOpenChat, chat) }
        PageRow(onClick, name, relativeTime(chat.lastActivityAt)) {
            ChatAvatarContent(client, chat, name, peer)()
        }
    }
}
