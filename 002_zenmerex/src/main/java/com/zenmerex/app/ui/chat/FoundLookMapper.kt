/*
 * Turns search hits into FoundLook values: the five chat-level values are fixed when the mapper is
 * built, and each hit is passed to foundLook after them.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.search.ChatSearch

/** Maps a search hit to a [FoundLook] for the open chat's agent. */
private class FoundLookMapper(
    private val agentName: String,
    private val assistantChat: Boolean,
    private val assistantName: String,
    private val assistantAvatar: String,
    private val agent: AgentKind,
) : (ChatSearch.Hit) -> FoundLook {
    override fun invoke(h: ChatSearch.Hit) =
        foundLook(
            agentName,
            assistantChat,
            assistantName,
            assistantAvatar,
            agent,
            h,
        )
}
