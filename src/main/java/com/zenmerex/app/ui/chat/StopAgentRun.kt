package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Прерывает текущий прогон агента. */
suspend fun stopAgentRun(c: HappierClient, id: String) {
    // Stops the agent run for this id; suspends until the client returns.
    c.stopAgent(id)
}
