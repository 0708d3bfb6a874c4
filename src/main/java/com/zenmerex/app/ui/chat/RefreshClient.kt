/*
 * Asks the client to refresh everything at once, with no session id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

private suspend fun refreshClient(client: HappierClient) { client.refreshAll() }
