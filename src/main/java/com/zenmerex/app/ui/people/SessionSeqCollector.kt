package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Read-state sync. When the current session has reached the emitted seq and was last viewed
 * before it, mark the session read. Best-effort: failures are ignored.
 */
private class SessionSeqCollector(
    private val scope: CoroutineScope,
    private val currentSession: State<SessionInfo?>,
    private val client: HappierClient,
    private val sessionId: String,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val s = currentSession.value
        // A null lastViewedSessionSeq counts as -1, so a never-viewed session is marked read once
        // it reaches seq 0 or higher.
        if (s != null && s.seq == value
            && (s.lastViewedSessionSeq ?: -1L) < s.seq
        ) {
            // runCatching discards any exception from setReadState.
            scope.runCatching { client.setReadState(sessionId, true) }
        }
    }
}
