package com.zenmerex.app.notify

import com.zenmerex.app.core.model.PeerTurns
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo

/** The block [AgentEventWatcher.freshReplies] runs for one chat: lets a
 *  [PeerTurns.Lead] reach back through the watcher's older rows. */
internal class FreshRepliesBlock(
    private val lead: PeerTurns.Lead,
    private val newest: List<RawMessage>,
    private val watcher: AgentEventWatcher,
    private val session: SessionInfo,
) {
    suspend operator fun invoke() {
        // The lead asks for n rows before a point; the lambda answers from the watcher's rows for
        // this chat only.
        lead.reach(newest) { before, n -> watcher.rowsBefore(session.id, before, n) }
    }
}
