package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SenderRef

/**
 * No-argument callback that opens the sender's session, reading sessionId from the SenderRef when
 * invoked.
 */
internal class OpenSessionFrom(private val onOpenSession: (String) -> Unit, private val from: SenderRef) :
    () -> Unit {
    override fun invoke() {
        onOpenSession(from.sessionId)
    }
}
