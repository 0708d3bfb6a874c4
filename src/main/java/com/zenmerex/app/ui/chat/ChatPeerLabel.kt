/*
 * Draws the label for a message sender, building its text from the sender, the current session map
 * and the account settings. The composable reads both State values while it runs, so Compose
 * redraws the label and updates its click handler when either of them changes.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.model.SenderRef
import com.zenmerex.app.core.model.SessionInfo

import kotlinx.serialization.json.JsonObject

internal class ChatPeerLabel(
    private val to: SenderRef,
    private val sessions: State<Map<String, SessionInfo>>,
    private val accountSettings: State<JsonObject>,
    private val onOpenSession: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        m: Modifier,
    ) {
        val s =
            MessageSenders.label(
                to,
                sessions.value,
                accountSettings.value,
            )
        val sid = to.sessionId
        // The label only opens the session when it is one of the known sessions.
        PeerLabel(
            s,
            (if (sid in sessions.value) sid else null)?.let { id ->
                remember(onOpenSession, id) { { onOpenSession(id) } }
            },
            m,
            true,
        )
    }
}
