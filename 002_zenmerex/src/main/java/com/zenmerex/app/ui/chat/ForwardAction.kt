/*
 * Two ways to forward: a suspend function hands a ready reference, comment and options to the
 * controller, and a no-argument callback builds a reference from one chat item for the forwarding
 * state.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionMessageContents

/**
 * Adds no checks; every argument reaches ChatController.forward unchanged, and its outcome is
 * returned as is.
 */
suspend fun forwardAction(
    controller: ChatController,
    target: String,
    fresh: ForwardRef,
    comment: String,
    options: ForwardOptions
): ForwardOutcome = controller.forward(target, fresh, comment, options)

/** A message's Forward affordance: sets the forwarding target to that message. */
private class ForwardAction(
    private val item: ChatItem,
    private val messageContents: SessionMessageContents,
    private val forwardingState: MutableState<ForwardRef?>,
    private val sourceTitle: String,
    private val controller: ChatController,
) : () -> Unit {
    override fun invoke() =
        setForwarding(forwardingState, forwardOf(messageContents, sourceTitle, controller, item))
}
