/*
 * Suspending task that asks the client to continue its session, by id, after a limit.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

private class ContinueAfterLimitTask(
  private val client: HappierClient,
  private val session: SessionInfo,
) {
  suspend fun run() {
    client.continueAfterLimit(session.id)
  }
}
