package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Holds the sessionId State rather than its value, so the handler can read the id current when
 * tapped, not when built.
 */
class AskForgetAction(
            private val item: ChatItem,
            private val items: List<ChatItem>,
            private val forgetAuthor: String,
            private val sessionId: State<String?>,
            private val client: HappierClient,
            private val session: SessionInfo,
            private val forgetting: MutableState<ChatForget.Ask?>,
        ) : () -> Unit {
            override fun invoke(): Unit =
                chatScreenBodyAskForget(items, forgetAuthor, sessionId, client, session, forgetting, item)
        }
