package com.zenmerex.app.ui.people

/** Resumes one outgoing message. */
private class ResumeOutgoingAction(
    private val outbox: PeopleOutbox,
    private val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    /**
     * Resumes only the entry whose localId matches this wrapped outgoing message.
     */
    override fun invoke() {
        outbox.resumeOne(o.localId)
    }
}
