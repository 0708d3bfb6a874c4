package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

/** The Forget-after affordance: asks to forget the messages after a given message. */
private class AskForgetAfterAction(
    private val item: ChatItem,
    private val items: List<ChatItem>,
    private val forgetAuthor: String,
    private val session: SessionInfo,
    private val forgettingState: MutableState<ChatForget.Ask?>,
) : () -> Unit {
    /**
     * Needs no client or session id, unlike AskForgetAction. The item marks the boundary after
     * which messages are asked about.
     */
    override fun invoke() = askForgetAfter(items, forgetAuthor, session, forgettingState, item)
}
