/*
 * Drives forwarding in two steps: ForwardAction stores the ForwardRef built by forwardOf in shared
 * Compose state, and forwardAction suspends while controller.forward handles a target, reference,
 * comment and options, then returns its ForwardOutcome.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.model.ForwardOptions

/** Starts forwarding this item. */
internal class ForwardAction(
    private val item: ChatItem,
    private val messageContents: SessionMessageContents,
    private val forwardingDelegate: MutableState<ForwardRef?>,
    private val sourceTitle: String,
    private val controller: ChatController,
) : () -> Unit {
    override fun invoke() {
        // Writing the MutableState notifies the composables that read it, so they recompose with
        // the new reference.
        forwardingDelegate.value = forwardOf(messageContents, sourceTitle, controller, item)
    }
}

suspend fun forwardAction(
    controller: ChatController,
    target: String,
    fresh: ForwardRef,
    comment: String,
    options: ForwardOptions
): ForwardOutcome = controller.forward(target, fresh, comment, options)
