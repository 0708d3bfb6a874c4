package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

/**
 * Enter selection mode with this message already picked.
 */
private class SelectAction(
    private val ui: PeopleChatUi,
    private val m: People.Message,
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier selection, so selection mode starts with exactly this one message.
        ui.selecting = setOf(m.id)
    }
}
