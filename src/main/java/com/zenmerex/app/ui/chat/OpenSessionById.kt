package com.zenmerex.app.ui.chat

/**
 * No-argument callback that opens the session whose id it holds.
 */
internal class OpenSessionById(private val onOpenSession: (String) -> Unit, private val id: String) :
    () -> Unit {
    override fun invoke() {
        onOpenSession(id)
    }
}
