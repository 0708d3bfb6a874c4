/*
 * Binds one message, its contents and the peer name to a no-argument callback that replaces the
 * chat UI's forwarding value.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People

internal class ForwardMessageAction(
    private val ui: PeopleChatUi,
    private val m: People.Message,
    private val messageContents: SessionMessageContents,
    private val peerName: String,
) : () -> Unit {
    override fun invoke() {
        // The single message goes to forwardOf as a one-element array.
        ui.forwarding = forwardOf(messageContents, peerName, ui, arrayOf(m))
    }
}
