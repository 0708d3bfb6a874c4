package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Asks before forgetting from this item on. */
internal class AskForgetAction(
    private val item: ChatItem,
    private val items: List<ChatItem>,
    private val forgetAuthor: String,
    private val sessionIdDelegate: State<String>,
    private val client: HappierClient,
    private val session: SessionInfo,
    private val forgettingDelegate: MutableState<ChatForget.Ask>,
) : () -> Unit {
    /**
     * The State itself is passed rather than its value, so askForget can read the session id
     * current at invoke time, not at construction.
     */
    override fun invoke() = askForget(items, forgetAuthor, sessionIdDelegate, client, session, forgettingDelegate, item)
}
