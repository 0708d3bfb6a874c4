/*
 * Suspends while the client stops the agent for the given id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun stopAgentStep(client: HappierClient, id: String) {
    client.stopAgent(id)
}
