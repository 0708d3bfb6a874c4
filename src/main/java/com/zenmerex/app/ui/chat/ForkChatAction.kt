package com.zenmerex.app.ui.chat

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.ChatItem

private class ForkChatAction(
    private val controller: ChatController,
    private val sq: Long,
    private val prefs: AppPrefs,
    private val item: ChatItem,
    private val onOpenSession: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Forks at the sequence just before this message, clamped so sq 0 forks at 0; item must be
        // a ChatItem.User.
        controller.act("") { client, id ->
            val child = client.forkSession(id, (sq - 1).coerceAtLeast(0))
            // The prompt is carried over as a draft in the forked session, which is then opened.
            prefs.setDraft(child, (item as ChatItem.User).text)
            onOpenSession(child)
        }
    }
}
