/*
 * Callback that asks the outbox to retry just entry o, by its localId.
 */
package com.zenmerex.app.ui.people

private class RetryOutgoing(
    private val outbox: PeopleOutbox,
    private val o: (PeopleOutbox.Outgoing),
) : (() -> Unit) {
    override fun invoke() = outbox.retryOne(o.localId)
}
