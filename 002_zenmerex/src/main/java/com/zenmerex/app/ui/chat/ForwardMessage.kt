/*
 * No-argument callback that starts forwarding one chat item. It stores the ForwardRef from
 * forwardOf in shared Compose state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef

private class ForwardMessage(
    private val item: ChatItem,
    private val messageContents: com.zenmerex.app.core.model.SessionMessageContents,
    private val sourceTitle: String,
    private val controller: com.zenmerex.app.ui.chat.ChatController,
    private val forwardingState: MutableState<ForwardRef?>,
) : () -> Unit {
    override fun invoke() {
        // Writing the MutableState replaces any pending forward, and any composables that read it
        // recompose.
        forwardingState.value =
            forwardOf(
                messageContents,
                sourceTitle,
                controller,
                item
            )
    }
}
