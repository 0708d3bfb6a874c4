package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.SessionMessageContents

internal class ForwardAction(
    private val item: ChatItem,
    private val messageContents: SessionMessageContents,
    private val forwarding: MutableState<ForwardRef?>,
    private val sourceTitle: String,
    private val controller: ChatController,
) : () -> Unit {
    override fun invoke() {
        // The ForwardRef is built on each tap, not at construction, from the captured contents and
        // title.
        setForwarding(forwarding, forwardOf(messageContents, sourceTitle, controller, item))
    }
}
