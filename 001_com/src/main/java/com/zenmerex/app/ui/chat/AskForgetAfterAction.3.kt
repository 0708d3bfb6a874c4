package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

/**
 * Unlike AskForgetAction, takes no client or session id State; all work goes to
 * chatScreenBodyAskForgetAfter.
 */
class AskForgetAfterAction(
            private val item: ChatItem,
            private val items: List<ChatItem>,
            private val forgetAuthor: String,
            private val session: SessionInfo,
            private val forgetting: MutableState<ChatForget.Ask?>,
        ) : () -> Unit {
            override fun invoke(): Unit =
                chatScreenBodyAskForgetAfter(items, forgetAuthor, session, forgetting, item)
        }
