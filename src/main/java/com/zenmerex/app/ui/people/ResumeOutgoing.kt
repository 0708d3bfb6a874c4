package com.zenmerex.app.ui.people

/** Resumes the one outgoing send [o]. */
internal class ResumeOutgoing(
    val outbox: PeopleOutbox,
    val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() {
        // Addressed by localId, so only this one send is named.
        outbox.resumeOne(o.localId)
    }
}
