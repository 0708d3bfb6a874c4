package com.zenmerex.app.ui.chat

// Run the fork through act() and open the forked session.
private class ActForkAction(
    val controller: ChatController,
    val onOpenSession: (String) -> Unit,
    val sq: Long,
) : () -> Unit {
    override fun invoke() {
        // Runs through act() with an empty first argument; sq is fixed at creation.
        controller.act("", ForkSessionAndOpen(onOpenSession, sq)::invoke)
    }
}
