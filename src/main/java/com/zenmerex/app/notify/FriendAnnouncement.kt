package com.zenmerex.app.notify

import com.zenmerex.app.core.model.SessionInfo

/** [AgentEventWatcher.onSession]'s announcement — record the peer rows after
 *  the old session's seq, alerting only if they weren't shown yet. */
internal class FriendAnnouncement(
    private val watcher: AgentEventWatcher,
    private val session: SessionInfo,
    private val old: SessionInfo?,
    private val shown: Boolean,
) {
    suspend operator fun invoke() {
        // Without an old session the mark is 0, so every peer row counts as new.
        val oldSeq = old?.seq ?: 0L
        watcher.recordFriendMessage(session, oldSeq, !shown)
    }
}
