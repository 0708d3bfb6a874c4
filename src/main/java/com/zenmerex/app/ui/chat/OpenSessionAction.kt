package com.zenmerex.app.ui.chat

/** Forks the session at sequence number [sq] and opens the fork. */
internal class OpenSessionAction(
    private val controller: ChatController,
    private val onOpenSession: (String) -> Unit,
    private val sq: Long,
) : () -> Unit {
    override fun invoke() {
        // Opens the id that forkSession returns, so the fork is shown, not sid.
        controller.act("") { client, sid ->
            onOpenSession(client.forkSession(sid, sq))
        }
    }
}
