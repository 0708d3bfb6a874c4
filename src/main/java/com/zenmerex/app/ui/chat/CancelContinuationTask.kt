/*
 * Suspending task that asks the client to cancel the continuation for its session's id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

private class CancelContinuationTask(
  private val client: HappierClient,
  private val session: SessionInfo,
) {
  suspend fun run() {
    client.cancelContinuation(session.id)
  }
}
