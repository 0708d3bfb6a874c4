/*
 * Zero-argument callback that opens the session named by the captured sender's sessionId.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SenderRef

class OpenSenderSession(private val onOpenSession: (String) -> Unit, private val from: SenderRef) : () -> Unit {
        override fun invoke(): Unit = onOpenSession(from.sessionId)
    }
