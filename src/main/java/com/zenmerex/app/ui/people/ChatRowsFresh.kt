package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.ChatTails

// Cached rows for the session, or null when there are none or ChatTails.fresh
// says they are stale.
internal suspend fun chatRowsFresh(
    tails: ChatTails,
    s: SessionInfo,
    deletes: Long,
): List<RawMessage>? {
    // With no cached rows, fresh is never consulted.
    val rows = tails.rows(s.id) ?: return null
    // Stale rows also give null, so callers cannot tell stale from missing.
    return rows.takeIf { tails.fresh(s.id, s.seq, s.updatedAt, deletes) }
}
