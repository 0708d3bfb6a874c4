/*
 * Dismisses delivery of a pending item by its localId, through controller.act, which supplies the
 * lambda's two arguments.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

private class DismissPendingAction(private val controller: ChatController, private val pending: PendingItem) : () -> Unit {
    override fun invoke() =
        controller.act("Скрыто") { c, sid -> c.dismissPendingDelivery(sid, pending.localId) }
}
