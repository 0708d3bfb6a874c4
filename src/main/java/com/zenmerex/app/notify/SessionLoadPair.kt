/*
 * Bundles a session map and an optional load string into one pair, returning both unchanged.
 */
package com.zenmerex.app.notify

import com.zenmerex.app.core.model.SessionInfo

internal class SessionLoadPair {
    suspend operator fun invoke(
        sessions: Map<String, SessionInfo>,
        load: String?,
    ): Pair<Map<String, SessionInfo>, String?> = sessions to load
}
