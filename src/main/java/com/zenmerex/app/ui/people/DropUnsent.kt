package com.zenmerex.app.ui.people

/** Marks [o] as the unsent message to drop. */
internal class DropUnsent(
    val ui: PeopleChatUi,
    val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() {
        // This only records o; nothing is removed from the outbox here.
        ui.droppingUnsent = o
    }
}
