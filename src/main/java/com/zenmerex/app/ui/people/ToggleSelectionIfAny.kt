package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

/**
 * Toggles [message]'s selection only while the screen is already in selection mode; outside it the
 * selection stays null.
 */
internal class ToggleSelectionIfAny(
    private val forged: Set<String>,
    private val message: People.Message,
    private val ui: PeopleChatUi,
    private val notForwarded: String,
) : () -> Unit {
    override fun invoke() {
        // This reads the live selection, and a null selection stays null, so a tap never starts
        // selection mode; forged messages only raise the notice.
        when {
            message.id in forged -> ui.notice = notForwarded
            else -> ui.selecting = ui.selecting?.let { if (message.id in it) it - message.id else it + message.id }
        }
    }
}
