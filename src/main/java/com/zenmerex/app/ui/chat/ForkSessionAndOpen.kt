package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

// Fork the session at sq on the server, then open the new session.
internal class ForkSessionAndOpen(
    val onOpenSession: (String) -> Unit,
    val sq: Long,
) {
    suspend operator fun invoke(c: HappierClient, id: String) {
        // onOpenSession runs only after forkSession returns, with its id; a throw skips it.
        val forked = c.forkSession(id, sq)
        onOpenSession(forked)
    }
}
