/*
 * Click handler that flips one message in the forward selection on PeopleChatUi, or shows a notice
 * for a message that can't be forwarded.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

/** Toggles [m] in an active forward selection ([PeopleChatUi.selecting]). */
internal class ToggleSelectionState(
    val forged: Set<String>,
    val m: People.Message,
    val ui: PeopleChatUi,
    val notForwarded: String,
) : () -> Unit {
    override fun invoke() {
        if (forged.contains(m.id)) {
            ui.notice = notForwarded
        } else {
        // A null selection stays null; otherwise {a, b} with m.id b becomes {a}.
        ui.selecting = ui.selecting?.let {
            if (m.id in it) it - m.id else it + m.id
        }
    }
    }
}
