package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

class OpenSessionAction(
    private val onOpen: (String) -> Unit,
    private val session: SessionInfo,
) : () -> Unit {
    /**
     * Passes only the session id to onOpen; nothing else from the session is used.
     */
    override fun invoke() {
        onOpen(session.id)
    }
}
