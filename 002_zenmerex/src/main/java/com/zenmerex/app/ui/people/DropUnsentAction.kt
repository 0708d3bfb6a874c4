package com.zenmerex.app.ui.people

/** Marks one unsent message as the one being dropped. */
private class DropUnsentAction(
    private val ui: PeopleChatUi,
    private val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    /**
     * Hands over the whole Outgoing, not just its id, so the marker holds the full message.
     */
    override fun invoke() {
        ui.setDroppingUnsent(o)
    }
}
