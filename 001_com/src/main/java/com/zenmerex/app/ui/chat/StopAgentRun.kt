/*
 * Asks the client to stop the agent for the given id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

private suspend fun stopAgentRun(client: HappierClient, id: String) { client.stopAgent(id) }
