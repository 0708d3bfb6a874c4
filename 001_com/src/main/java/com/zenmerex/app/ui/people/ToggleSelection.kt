package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

/**
 * Adds [m] to or removes it from the forward selection, depending on [chosen].
 * A message in [forged] can't be forwarded; [notForwarded] is shown instead.
 */
internal class ToggleSelection(
    val forged: Set<String>,
    val m: People.Message,
    val ui: PeopleChatUi,
    val notForwarded: String,
    val chosen: Boolean,
    val choosing: Set<String>,
) : () -> Unit {
    override fun invoke() {
        // Forged messages never enter the selection; the notice is shown instead.
        if (forged.contains(m.id)) {
            ui.notice = notForwarded
        } else {
            // When chosen is true, m is removed; otherwise it is added. Set plus and minus never
            // duplicate an id.
            ui.selecting = if (chosen) choosing - m.id else choosing + m.id
        }
    }
}
