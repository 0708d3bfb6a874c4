package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

// сохраняем где seen intact -> иначе пере-загрузка.
internal fun buildSeenInChats(
    peers: List<Pair<SessionInfo, String>>,
    before: Map<String, ChatSeen>,
    client: HappierClient,
): Map<String, ChatSeen> = peers.associate { (s, key) ->
    s.id to (before[s.id]?.takeIf { it.seq == s.seq && it.person == key }
        ?: ChatSeen(s.seq, key, lastSeenIn(client, s, key)))
}
