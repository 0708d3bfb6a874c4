package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Запустить запланированное немедленно.
 * @param item запланированное сообщение
 * @param c HappierClient для выполнения запроса
 * @param sid идентификатор сессии
 */
internal suspend fun scheduledNowAction(item: ScheduledItem, c: HappierClient, sid: String) {
    // Only the item's localId is passed, scoped by session sid.
    c.sendScheduledNow(sid, item.localId)
}
