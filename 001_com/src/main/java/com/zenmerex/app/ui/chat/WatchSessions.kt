package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Watches the sessions list for changes to the live talk's session and
 * re-watches the talk on each one while it is not over.
 *
 * Consecutive duplicates collapse, so one change is acted on only once.
 */
internal suspend fun LiveTalks.watchSessions(live: LiveTalks.Live) {
    // Only this session's updatedAt is compared, so edits to other sessions trigger nothing. A
    // missing session reads as 0L.
    client.sessions
        .map { sessions -> sessions.firstOrNull { it.id == live.sessionId }?.updatedAt ?: 0L }
        .distinctUntilChanged()
        .collect { _ -> if (!over(live)) { rewatch(live) } }
}
