package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

/**
 * Sessions grouped under one [key] and display [name]; [lastActivity] is the
 * latest activity among them, or 0 when there are none.
 */
private data class ProjectGroup(
    val key: String,
    val machineId: String?,
    val path: String?,
    val name: String,
    val host: String?,
    val sessions: List<SessionInfo>,
) {
    /**
     * Recomputed on each read; activity 5 and 9 gives 9, no sessions give 0.
     */
    val lastActivity: Long get() = sessions.maxOfOrNull { it.lastActivityAt } ?: 0L
}
