package com.zenmerex.app.ui.people

/** Retries one outgoing message. */
private class RetryOutgoingAction(
    private val outbox: PeopleOutbox,
    private val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    /**
     * Retries one outbox entry, found by the localId of the wrapped message.
     */
    override fun invoke() {
        outbox.retryOne(o.localId)
    }
}
