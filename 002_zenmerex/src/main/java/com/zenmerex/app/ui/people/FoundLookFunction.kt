/*
 * Adapts foundLook into a function object from a search hit to a FoundLook, so the ten arguments
 * are bound once and callers pass only the hit.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.FoundLook
import kotlinx.serialization.json.JsonObject

/**
 * Captures the State holders themselves, not their current values, alongside the session, peer and
 * client.
 */
private class FoundLookFunction(
    private val session: SessionInfo,
    private val peerName: String,
    private val isGroup: Boolean,
    private val meState: State<People.Profile?>,
    private val namesState: State<Map<String, String>>,
    private val settingsState: State<JsonObject?>,
    private val client: HappierClient,
    private val peer: People.Member,
    private val sessionId: String,
) : (ChatSearch.Hit) -> FoundLook? {
    /**
     * Forwards every captured argument in constructor order with the hit last, and returns
     * whatever foundLook returns, null included.
     */
    override fun invoke(hit: ChatSearch.Hit): FoundLook? = foundLook(
        session,
        peerName,
        isGroup,
        meState,
        namesState,
        settingsState,
        client,
        peer,
        sessionId,
        hit,
    )
}
