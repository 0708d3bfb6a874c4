/*
 * Packages a forget request for one chat row as a no-argument callback. Calling it passes the
 * captured list, author, session and dialog state, with the row last, to askForgetAfter.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

// Ask to forget the session from this row on.
private class ForgetAfterAction(
    val item: ChatItem,
    val items: List<ChatItem>,
    val forgetAuthor: String,
    val session: SessionInfo?,
    val forgetting: MutableState<ChatForget.Ask?>,
) : () -> Unit {
    override fun invoke() {
        askForgetAfter(items, forgetAuthor, session, forgetting, item)
    }
}
