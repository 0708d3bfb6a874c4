package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo

/**
 * Затем по [SessionInfo.id] сессии - стабилизация при равном предыдущем сравнении.
 */
class SessionInfoThenByIdComparator(private val previous: Comparator<SessionInfo>) :
    Comparator<SessionInfo> {
    override fun compare(a: SessionInfo, b: SessionInfo): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result

        // Reached only on a tie. Ascending id makes the order repeatable when ids are unique.
        return compareValues(a.id, b.id)
    }
}
