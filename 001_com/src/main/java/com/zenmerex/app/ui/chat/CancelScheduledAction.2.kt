package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient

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
