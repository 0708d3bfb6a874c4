/*
 * Archives one session through the client and discards any exception, so a failed archive ends
 * silently.
 */
package com.zenmerex.app.ui.folders

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

private class ArchiveSessionAction(
    private val client: HappierClient,
    private val session: SessionInfo
) {
    suspend operator fun invoke() {
        runCatching { client.archive(session.id) }
    }
}
