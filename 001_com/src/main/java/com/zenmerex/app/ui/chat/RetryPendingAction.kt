/*
 * Passes the whole pending item, not just its localId, to retryBlockedPending inside
 * controller.act.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

private class RetryPendingAction(private val controller: ChatController, private val pending: PendingItem) : () -> Unit {
    override fun invoke() = controller.act("Отправлено снова") { c, sid -> c.retryBlockedPending(sid, pending) }
}
