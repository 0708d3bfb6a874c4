package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.SessionMessageContents

/** A message's Forward affordance: sets the forwarding target to that message. */
private class ForwardAction(
    private val item: ChatItem,
    private val messageContents: SessionMessageContents,
    private val forwardingState: MutableState<ForwardRef?>,
    private val sourceTitle: String,
    private val controller: ChatController,
) : () -> Unit {
    /**
     * The forward reference is built at click time from the messageContents, sourceTitle and
     * controller captured when the action was created.
     */
    override fun invoke() =
        setForwarding(forwardingState, forwardOf(messageContents, sourceTitle, controller, item))
}
