/*
 * Holds one message together with the message list, the forget author, the session-id state, the
 * client, the session and the forgetting state. When invoked as a plain zero-argument function, it
 * passes all of them to askForget, with the message as the last argument.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** A message's Forget affordance: asks to forget with that message as the target. */
private class AskForgetAction(
    private val item: ChatItem,
    private val items: List<ChatItem>,
    private val forgetAuthor: String,
    private val sessionIdState: State<String>,
    private val client: HappierClient,
    private val session: SessionInfo,
    private val forgettingState: MutableState<ChatForget.Ask?>,
) : () -> Unit {
    /**
     * sessionIdState is passed as a State holder rather than its value, so askForget receives the
     * holder and not a snapshot taken when this object was built.
     */
    override fun invoke() = askForget(items, forgetAuthor, sessionIdState, client, session,
        forgettingState, item)
}
