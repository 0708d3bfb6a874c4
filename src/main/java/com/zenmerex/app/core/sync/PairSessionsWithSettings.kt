package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.SessionInfo
import kotlinx.serialization.json.JsonObject

/** Pairs the latest sessions with the latest account settings. */
private suspend fun pairSessionsWithSettings(
    sessions: Map<String, SessionInfo>,
    settings: JsonObject?,
): Pair<Map<String, SessionInfo>, JsonObject?> = sessions to settings
