package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient

/** Редактирование запланированного сообщения: текст и deliverAt передаются только
 *  если изменились, иначе null = "не трогать". */
internal suspend fun editScheduledItem(client: HappierClient, sid: String, item: ScheduledItem, text: String?, at: Long) {
    // A null text, or one equal to the current text, becomes null.
    val newText = if (text != null && text != item.text) text else null
    // An unchanged deliverAt becomes null, so only real changes are sent.
    val newAt = if (at != item.deliverAt) at else null
    // This call is made even when both values are null.
    client.editScheduled(sid, item, newText, newAt)
}
