package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

/**
 * "See who read this message…"
 */
internal class ReadersAction(
    private val ui: PeopleChatUi,
    private val m: People.Message,
) : () -> Unit {
    /**
     * Sets the UI state's readersOf field to the one captured message.
     */
    override fun invoke() {
        ui.readersOf = m
    }
}
