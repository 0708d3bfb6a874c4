package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo

/**
 * По времени последней активности сессии, по возрастанию.
 */
class LastActivityComparator : Comparator<SessionInfo> {
    /**
     * Oldest activity comes first. If the timestamp can be null, a null timestamp sorts before any
     * value.
     */
    override fun compare(a: SessionInfo, b: SessionInfo): Int =
        compareValues(a.lastActivityAt, b.lastActivityAt)
}
