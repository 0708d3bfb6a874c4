/*
 * Stops the agent with the given id through the client; exceptions reach the caller.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Stops the agent. */
private class StopAgent : suspend (HappierClient, String) -> Unit {
    override suspend fun invoke(
        c: HappierClient,
        id: String,
    ) {
        c.stopAgent(id)
    }
}
