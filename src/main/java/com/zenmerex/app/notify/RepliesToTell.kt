package com.zenmerex.app.notify

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo

/** [AgentEventWatcher.repliesToTell] about one chat. */
internal class RepliesToTell(
    private val session: SessionInfo,
    private val watcher: AgentEventWatcher,
    private val wait: Boolean,
) {
    /** The replies to tell about [session], or `null` when there is nothing to
     *  tell: a peer turn that has no replies yet, a chat read in the meantime,
     *  or a wait that a reply already told since the turn began covers. */
    suspend operator fun invoke(): List<ChatItem.AgentText>? {
        // Taken before the wait so that readSince can spot a read made meanwhile.
        val readMark = NotificationThreads.readCount(session.id)
        var toldOrViewed = watcher.toldSeq(session.id) ?: session.lastViewedSessionSeq
        // The later of the two marks wins: told 12 and toldEver 15 give 15; both missing give
        // null.
        val after = listOfNotNull(toldOrViewed, watcher.toldEver[session.id]).maxOrNull()
        val toldMessage = watcher.toldReplySeq(session.id)

        val fresh = watcher.freshReplies(session, after, wait)
        if (fresh.peerTurn && fresh.replies.isEmpty()) return null // peer turn without replies yet
        // Null when no reply carries a seq; session.seq then stands in below.
        val newest = fresh.replies.mapNotNull { it.seq }.maxOrNull()
        if (watcher.readSince(session, readMark, newest ?: session.seq))
            return null // read while we waited

        // waiting with nothing new: a reply told after this turn started already covers it
        if (wait && fresh.replies.isEmpty() && toldMessage != null
            && fresh.turnStart != null && toldMessage > fresh.turnStart) return null

        // note what was told even when nothing new arrived
        watcher.markTold(session.id, newest ?: maxOf(fresh.newestRow, session.seq))
        // Moves only for a real reply, which keeps the wait check above tied to a told reply.
        if (newest != null) watcher.markToldReply(session.id, newest)
        return fresh.replies
    }
}
