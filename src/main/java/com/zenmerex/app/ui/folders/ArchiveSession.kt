package com.zenmerex.app.ui.folders

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

// Archives the session, ignoring any failure.
internal suspend fun archiveSession(client: HappierClient, s: SessionInfo) {
    // Every failure is swallowed, so the caller cannot tell whether archiving happened.
    runCatching { client.archive(s.id) }
}
