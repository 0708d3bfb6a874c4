/*
 * Turns the chat's agent and assistant details into a reusable mapper from search hits to
 * FoundLook.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.search.ChatSearch

/**
 * The returned lambda captures all five arguments and passes them, plus each hit, to foundLook.
 */
fun foundLookOf(agentName: String, assistantChat: Boolean, assistantName: String, assistantAvatar: String, agent: AgentKind): (ChatSearch.Hit) -> FoundLook = { hit: ChatSearch.Hit -> foundLook(agentName, assistantChat, assistantName, assistantAvatar, agent, hit)

 }
