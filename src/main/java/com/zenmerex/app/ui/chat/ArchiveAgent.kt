/*
 * Archives the agent with the given id through the client, suspending until the call returns.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Archives the agent. */
private class ArchiveAgent : suspend (HappierClient, String) -> Unit {
    override suspend fun invoke(
        c: HappierClient,
        id: String,
    ) {
        c.archive(id, true)
    }
}
