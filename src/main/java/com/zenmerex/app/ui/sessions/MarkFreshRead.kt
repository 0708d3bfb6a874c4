package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.State
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Отмечает свежие пункты ленты (`feed`) прочитанными и снимает `unread` на сервере
 * у их сессий, если он ещё стоит.
 */
internal suspend fun markFreshRead(fresh: List<InboxFeed.Item>, feed: InboxFeed, client: HappierClient, sessions: State<Map<String, SessionInfo>>) {
    // Every fresh item is marked read locally, even when its session is absent from the map.
    fresh.forEach { feed.markRead(it.id) }
    // distinct() sends at most one server call per session, even when several items share it.
    fresh.map { it.sessionId }.distinct().forEach { sid ->
        val s = sessions.value[sid] ?: return@forEach
        if (s.unread) client.setReadState(sid, true)
    }
}
