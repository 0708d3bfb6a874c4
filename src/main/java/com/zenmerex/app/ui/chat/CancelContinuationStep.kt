/*
 * Suspends while the client cancels the continuation for the given session, by its id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun cancelContinuationStep(client: HappierClient, session: SessionInfo) {
    client.cancelContinuation(session.id)
}
