package com.zenmerex.app.ui.chat

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.ChatItem

/** Forks the session before the given sequence number and opens the child session with the message as draft. */
internal class ForkAction(
    private val controller: ChatController,
    private val sq: Long,
    private val prefs: AppPrefs,
    private val item: ChatItem,
    private val onOpenSession: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Builds the fork lambda only when act runs the block, passing an empty status text.
        controller.act("") { c, id -> forkSessionLambda(sq, prefs, item, onOpenSession)(c, id) }
    }
}
