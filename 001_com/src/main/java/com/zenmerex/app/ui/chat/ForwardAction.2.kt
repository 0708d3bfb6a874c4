package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.SessionMessageContents

class ForwardAction(
            private val item: ChatItem,
            private val messageContents: SessionMessageContents,
            private val sourceTitle: String,
            private val controller: ChatController,
            private val forwarding: MutableState<ForwardRef?>,
        ) : () -> Unit {
            override fun invoke() {
                // Overwrites forwarding on every tap; a null result clears any forward already
                // pending.
                forwarding.value = chatScreenBodyForwardOf(messageContents, sourceTitle, controller, item)
            }
        }
