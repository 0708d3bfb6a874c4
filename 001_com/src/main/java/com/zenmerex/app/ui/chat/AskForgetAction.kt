/*
 * Packages one chat item and the context askForget needs into a no-argument function object, so it
 * can be passed wherever a plain () -> Unit callback is expected.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

private class AskForgetAction(
    private val item: ChatItem,
    private val items: List<ChatItem>,
    private val forgetAuthor: String,
    private val sessionId: State<String>,
    private val client: HappierClient,
    private val session: SessionInfo,
    private val forgetting: MutableState<ChatForget.Ask?>,
) : () -> Unit {
    /**
     * sessionId is kept as a State, not a String, so building this object never reads its value.
     */
    override fun invoke() =
        askForget(items, forgetAuthor, sessionId, client, session, forgetting, item)
}
