/*
 * Starts an agent run for a session by passing the agent kind's id, the intent, text, permission
 * string and JSON bindings to the client unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.serialization.json.JsonObject

private suspend fun startAgentRun(client: HappierClient, id: String, agent: AgentKind, intent: String, text: String, perm: String, bindings: JsonObject) {
    client.startRun(id, agent.id, intent, text, perm, bindings = bindings)
}
