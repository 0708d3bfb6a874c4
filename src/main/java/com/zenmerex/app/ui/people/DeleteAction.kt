package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

/** Marks this message as the one pending deletion. */
internal class DeleteAction(
    private val ui: PeopleChatUi,
    private val m: People.Message,
) : () -> Unit {
    override fun invoke() {
        // This only records the message; nothing is deleted here.
        ui.deleting = m
    }
}
