/*
 * Reduces each map of sessions to a pair of counts and emits it downstream: assistant sessions
 * first, group sessions second.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import kotlinx.coroutines.flow.FlowCollector

class AchievementCountCollector(
    private val downstream: FlowCollector<Pair<Int, Int>>,
) : FlowCollector<Map<String, SessionInfo>> {
    override suspend fun emit(value: Map<String, SessionInfo>) {
        // A session passing both checks is counted in both numbers.
        downstream.emit(
            value.values.count { Assistants.isAssistant(it) } to
                value.values.count { People.isGroup(it) },
        )
    }
}
