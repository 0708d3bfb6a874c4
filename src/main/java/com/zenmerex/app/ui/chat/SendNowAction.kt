/*
 * Asks the controller to send this scheduled item now by its localId, under the label
 * "Отправлено".
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

internal class SendNowAction(
    private val controller: ChatController,
    private val item: ScheduledItem,
) : () -> Unit {
    override fun invoke() {
        controller.act("Отправлено") { c, id -> c.sendScheduledNow(id, item.localId) }
    }
}
