/*
 * Asks the sync client to archive the session with this id, passing true.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

private suspend fun archiveChatSession(client: HappierClient, id: String) {
  client.archive(id, true)
}
