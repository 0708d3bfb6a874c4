/*
 * Click action that opens a session by passing its id to the callback.
 */
package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo

class OpenChatSessionAction(
    private val onOpenChat: (String) -> Unit,
    private val s: SessionInfo,
) : () -> Unit {

    override operator fun invoke() {
        return onOpenChat(s.id)
    }
}
