package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that marks the chat read when the emitted seq matches the current session's seq.
 */
internal class PeopleChatSessionReadCollector(
    private val scope: CoroutineScope,
    private val currentSession: State<SessionInfo?>,
    private val client: HappierClient,
    private val sessionId: String,
) : FlowCollector<Long> {
    override suspend fun emit(seq: Long) {
        // No session loaded yet, so there is nothing to mark.
        val s = currentSession.value ?: return
        if (s.seq != seq) return
        // Already known read → no call needed. Only when there's
        // something newer than the last viewed seq do we set the
        // read flag.
        if ((s.lastViewedSessionSeq ?: -1L) >= s.seq) return
        // runCatching stops a failed call from ending the collection.
        scope.runCatching { client.setReadState(sessionId, true) }
    }
}
