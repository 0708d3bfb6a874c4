/*
 * Draws a sender's label as a composable slot. The name is resolved from the sender, the sessions
 * map and the account settings. A click handler is attached only when the sender's session id is a
 * key in that map.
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

/** The sender's label; clickable to open the sender's session when that session is known. */
class PeerLabelSlot(
    private val sender: SenderRef,
    private val sessionsState: State<Map<String, SessionInfo>>,
    private val accountSettingsState: State<JsonObject>,
    private val onOpenSession: (String) -> Unit,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        val name = MessageSenders.label(sender, sessionsValue(sessionsState),
            accountSettingsValue(accountSettingsState))
        // takeIf gives null for an id missing from the sessions map, so such a label gets no click
        // handler.
        val sessionId = sender.sessionId.takeIf { sessionsValue(sessionsState).containsKey(it) }
        // remember, keyed on onOpenSession and id, keeps the same click lambda across
        // recompositions until either key changes.
        PeerLabel(name, sessionId?.let { id -> remember(onOpenSession, id) { { onOpenSession(id) } } }, m, true)
    }
}
