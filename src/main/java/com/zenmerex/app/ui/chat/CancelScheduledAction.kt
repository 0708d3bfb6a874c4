package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Cancels a scheduled item of the session, identified by the item's localId.
 */
class CancelScheduledAction(private val item: ScheduledItem) : suspend (HappierClient, String) -> Unit {
    /**
     * The item is fixed at construction; only the session id varies per call.
     */
    override suspend fun invoke(client: HappierClient, sid: String) { client.cancelScheduled(sid, item.localId) }
}

/**
 * Отменить запланированное.
 * @param item запланированное сообщение
 * @param c HappierClient для выполнения запроса
 * @param sid идентификатор сессии
 */
internal suspend fun cancelScheduledAction(item: ScheduledItem, c: HappierClient, sid: String) {
    // As with sending now, only localId and session sid are passed.
    c.cancelScheduled(sid, item.localId)
}
