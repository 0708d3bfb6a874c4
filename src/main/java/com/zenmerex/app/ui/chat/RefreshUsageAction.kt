/*
 * Refreshes account usage only when the session has a usage limit issue.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

internal class RefreshUsageAction(
    private val session: SessionInfo,
    private val client: HappierClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (session.usageLimitIssue != null) {
            // runCatching drops any exception, so a failed refresh never reaches the caller.
            runCatching { client.accounts.refreshUsage() }
        }
    }
}
