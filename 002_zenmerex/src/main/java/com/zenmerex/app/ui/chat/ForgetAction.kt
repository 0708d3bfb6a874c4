/*
 * Wraps a forget request as a no-argument callback, so it can be handed to the UI as a plain click
 * handler; invoking it passes the captured item, item list, author, client, session and state
 * holders to askForget.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Asks whether the given item should be forgotten. */
internal class ForgetAction(
    private val item: ChatItem,
    private val items: List<ChatItem>,
    private val forgetAuthor: String,
    private val sessionIdDelegate: State<String>,
    private val client: HappierClient,
    private val session: SessionInfo,
    private val forgettingDelegate: MutableState<ChatForget.Ask?>,
) : () -> Unit {
    override fun invoke() {
        // The session id goes through as the State holder rather than its value, so it is not
        // fixed at the moment this action is built.
        askForget(items, forgetAuthor, sessionIdDelegate, client, session, forgettingDelegate, item)
    }
}
