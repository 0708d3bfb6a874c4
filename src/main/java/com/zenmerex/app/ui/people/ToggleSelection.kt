package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

/**
 * Toggles [message]'s selection against [choosing], the caller's snapshot of the prior selection;
 * a forwarded message shows [notForwarded] instead.
 */
internal class ToggleSelection(
    private val forged: Set<String>,
    private val message: People.Message,
    private val ui: PeopleChatUi,
    private val notForwarded: String,
    private val chosen: Boolean,
    private val choosing: Set<String>,
) : () -> Unit {
    override fun invoke() {
        // The forged check runs first, so a forwarded message is never added to or removed from
        // the selection.
        when {
            message.id in forged -> ui.notice = notForwarded
            // This builds from choosing rather than ui.selecting, so two toggles against one
            // snapshot keep only the last.
            chosen -> ui.selecting = choosing - message.id
            else -> ui.selecting = choosing + message.id
        }
    }
}
