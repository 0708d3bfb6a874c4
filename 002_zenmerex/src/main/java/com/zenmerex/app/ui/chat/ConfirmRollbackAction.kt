package com.zenmerex.app.ui.chat

/** Asks the UI to confirm a rollback to the given sequence number. */
internal class ConfirmRollbackAction(
    private val ui: ChatScreenUi,
    private val sq: Long,
) : () -> Unit {
    override fun invoke() {
        // Only records sq for confirmation; no rollback happens in this call.
        ui.setConfirmRollback(sq)
    }
}
