package com.zenmerex.app.ui.people

/** Pauses the one outgoing send [o]. */
internal class PauseOutgoing(
    val outbox: PeopleOutbox,
    val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() {
        // Addressed by localId, so only this one send is named.
        outbox.pauseOne(o.localId)
    }
}
