package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.serialization.json.JsonObject

/** Запускает прогон агента с текстом, режимом разрешений и привязками [bindings]. */
suspend fun startAgentRun(
    c: HappierClient,
    id: String,
    a: AgentKind,
    intent: String,
    text: String,
    perm: String,
    bindings: JsonObject,
) {
    // Passes the agent's id, not the kind; positional arguments must follow startRun's order.
    c.startRun(id, a.id, intent, text, perm, bindings = bindings)
}
