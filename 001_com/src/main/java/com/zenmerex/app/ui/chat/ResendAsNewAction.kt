/*
 * Resends a pending item as a new message by its localId, through controller.act, which supplies
 * the lambda's two arguments.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

private class ResendAsNewAction(private val controller: ChatController, private val pending: PendingItem) : () -> Unit {
    override fun invoke() =
        controller.act("Отправлено как новое сообщение") { c, sid ->
            c.resendPendingAsNew(sid, pending.localId)
        }
}
