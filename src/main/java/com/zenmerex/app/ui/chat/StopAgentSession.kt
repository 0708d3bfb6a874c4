package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Stops the agent of the given session. */
private suspend fun stopAgentSession(client: HappierClient, id: String) {
    // Failures of the stop call are not caught here and reach the caller.
    client.stopAgent(id)
}
