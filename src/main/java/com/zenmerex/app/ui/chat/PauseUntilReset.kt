/*
 * Asks the client to pause the agent with the given id until reset; exceptions reach the caller.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Pauses an agent until reset. */
private class PauseUntilReset : suspend (HappierClient, String) -> Unit {
    override suspend fun invoke(
        c: HappierClient,
        id: String,
    ) {
        c.pauseUntilReset(id)
    }
}
