/*
 * Wraps pausing a single outbox entry, found by its local id, as a no-argument callback.
 */
package com.zenmerex.app.ui.people

/** Pauses one outgoing message. */
private class PauseOutgoingAction(
    private val outbox: PeopleOutbox,
    private val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() {
        outbox.pauseOne(o.localId)
    }
}
