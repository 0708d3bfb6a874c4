package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Retries the last turn of the session. */
private class RetryTurn(
    private val client: HappierClient,
    private val session: SessionInfo,
) : suspend () -> Unit {
    /**
     * Reads the id from the session given at construction, on every run.
     */
    override suspend fun invoke() {
        client.retryTurn(session.id)
    }
}
