package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem

/**
 * Binds one item to askForget; sessionIdState goes in as the State holder, not its value, so
 * askForget receives the holder itself.
 */
private class AskForgetAction(
    private val item: ChatItem,
    private val items: List<ChatItem>,
    private val forgetAuthor: String,
    private val sessionIdState: androidx.compose.runtime.State<String>,
    private val client: com.zenmerex.app.core.sync.HappierClient,
    private val session: com.zenmerex.app.core.model.SessionInfo,
    private val forgettingState: MutableState<ChatForget.Ask?>,
) : () -> Unit {
    override fun invoke() = askForget(items, forgetAuthor, sessionIdState, client, session, forgettingState, item)
}
