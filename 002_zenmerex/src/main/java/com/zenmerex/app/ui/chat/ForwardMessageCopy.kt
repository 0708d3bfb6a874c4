/*
 * Does the same as ForwardMessage: stores forwardOf's result for this item in the shared
 * forwarding state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef

/**
 * The constructor takes forwardingState third, unlike ForwardMessage, so callers must pass
 * arguments in this order.
 */
private class ForwardMessageCopy(
    private val item: ChatItem,
    private val messageContents: com.zenmerex.app.core.model.SessionMessageContents,
    private val forwardingState: MutableState<ForwardRef?>,
    private val sourceTitle: String,
    private val controller: com.zenmerex.app.ui.chat.ChatController,
) : () -> Unit {
    override fun invoke(
        ) {
        forwardingState.value =
            forwardOf(
                messageContents,
                sourceTitle,
                controller,
                item
            )
    }
}
