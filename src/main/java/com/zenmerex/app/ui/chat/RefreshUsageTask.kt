/*
 * Suspending task that refreshes account usage through the client on behalf of a session.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

private class RefreshUsageTask(
  private val session: SessionInfo,
  private val client: HappierClient,
) {
  suspend fun run() {
    // When the session has no usage limit issue, no call is made.
    if (session.usageLimitIssue != null) {
      // Failures of the refresh are ignored.
      runCatching { client.accounts.refreshUsage() }
    }
  }
}
