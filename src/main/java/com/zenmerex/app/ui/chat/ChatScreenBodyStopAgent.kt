/*
 * Asks the given client to stop the agent for the given id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal class ChatScreenBodyStopAgent() {
    suspend operator fun invoke(client: HappierClient, id: String) { client.stopAgent(id) }
}
