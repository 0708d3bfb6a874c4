/*
 * Zero-argument callback that binds a fixed session id to onOpenSession.
 */
package com.zenmerex.app.ui.chat

class OpenSessionId(private val onOpenSession: (String) -> Unit, private val id: String) : () -> Unit {
        override fun invoke(): Unit = onOpenSession(id)
    }
