package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.ChatTails

// Cached rows for the session without a freshness check.
internal suspend fun chatRowsFetch(tails: ChatTails, s: SessionInfo): List<RawMessage>? =
    tails.rows(s.id)
