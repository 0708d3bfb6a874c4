package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

private class LoadOlderTask(
  private val client: HappierClient,
  private val sessionId: String,
  private val reader: Any?,
) {
  suspend fun run() {
    // The second parameter keeps its default value.
    client.loadOlder(sessionId, reader = reader)
  }
}
