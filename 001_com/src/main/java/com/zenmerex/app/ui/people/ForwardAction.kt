/*
 * A no-argument callback that sets the chat UI's forwarding state for one message, built from its
 * contents and the peer's name.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People

/**
 * "Forward message…"
 */
private class ForwardAction(
    private val ui: PeopleChatUi,
    private val m: People.Message,
    private val messageContents: SessionMessageContents,
    private val peerName: String,
) : () -> Unit {
    override fun invoke() {
        // Replaces any forwarding value already held by the shared UI state.
        ui.forwarding = forwardOf(messageContents, peerName, ui, m)
    }
}
