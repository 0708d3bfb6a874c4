/*
 * Opens a new chat in the session's machine and path. Both must be non-null, or `!!` throws.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

class NewChatAction(
    private val onNewChatIn: (String, String) -> Unit,
    private val session: SessionInfo,
) : () -> Unit {
    override fun invoke() {
        onNewChatIn(session.machineId!!, session.path!!)
    }
}
