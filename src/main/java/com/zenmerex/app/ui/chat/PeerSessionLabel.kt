/*
 * Renders a peer's label and gives it a click handler only when that peer's session is present in
 * the sessions map.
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

@Composable
fun PeerSessionLabel(to: SenderRef, sessions: State<Map<String, SessionInfo>>, accountSettings: State<JsonObject?>, onOpenSession: (String) -> Unit, m: Modifier) {
        // Reading both states through value makes this composable recompose when either changes.
        val s = MessageSenders.label(to, sessions.value, accountSettings.value)
        // A missing session id leaves s3 null, so PeerLabel receives null instead of a handler.
        val s3 = if (sessions.value.containsKey(to.sessionId)) to.sessionId else null
        // Keying remember on onOpenSession and the id keeps the same lambda across recompositions
        // until either changes.
        PeerLabel(s, s3?.let { remember(onOpenSession, it) { { onOpenSession(it) } } }, m, true)
    }
