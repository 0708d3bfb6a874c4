package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem

private class AskForgetAfterAction(
    private val item: ChatItem,
    private val items: List<ChatItem>,
    private val forgetAuthor: String,
    private val session: com.zenmerex.app.core.model.SessionInfo,
    private val forgettingState: MutableState<ChatForget.Ask?>,
) : () -> Unit {
    /**
     * Like AskForgetAction but calls askForgetAfter, which takes neither the session id state nor
     * the client.
     */
    override fun invoke() {
        askForgetAfter(items, forgetAuthor, session, forgettingState, item)
    }
}
