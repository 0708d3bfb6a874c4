/*
 * Wraps repairStartupIssue as a suspend callback that takes only the issue, with the client and
 * session fixed when the object is built.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StartupIssue
import com.zenmerex.app.core.sync.HappierClient

internal class ChatRepairIssue(
    private val client: HappierClient,
    private val session: SessionInfo,
) : suspend (StartupIssue) -> Unit {
    override suspend fun invoke(
        issue: StartupIssue,
    ) {
        repairStartupIssue(client, session, issue)
    }
}
