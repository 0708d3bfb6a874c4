package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

/** Asks before forgetting what follows this item. */
internal class AskForgetAfterAction(
    private val item: ChatItem,
    private val items: List<ChatItem>,
    private val forgetAuthor: String,
    private val session: SessionInfo,
    private val forgettingDelegate: MutableState<ChatForget.Ask>,
) : () -> Unit {
    /**
     * Unlike AskForgetAction, no client or session id is passed here, only items, author and
     * session.
     */
    override fun invoke() = askForgetAfter(items, forgetAuthor, session, forgettingDelegate, item)
}
