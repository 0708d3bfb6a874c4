/*
 * Callback that passes the captured sq to ui.setConfirmRollback on each call.
 */
package com.zenmerex.app.ui.chat

private class ConfirmRollbackAction(
    private val ui: ChatScreenUi,
    private val sq: Long,
) : () -> Unit {
    override fun invoke() {
        ui.setConfirmRollback(sq)
    }
}
