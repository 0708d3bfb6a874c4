package com.zenmerex.app.notify

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.people.People
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Tracks notifiable state from the all-sessions poll. Detection is change-based, so the first
 * successful poll establishes a baseline silently instead of announcing history.
 */
internal class SessionsCollector(private val watcher: AgentEventWatcher) :
    FlowCollector<Pair<Map<String, SessionInfo>, String?>> {
    override suspend fun emit(value: Pair<Map<String, SessionInfo>, String?>) {
        val (sessions, error) = value
        if (error != null) {
            // A failed poll carries no news; the baseline stays as it was.
            return
        }
        val previous = watcher.baseline
        // The new poll becomes the baseline before the first-success branch, so even the seeding
        // pass is what the next poll is compared against.
        watcher.baseline = sessions
        // A poll landing after a sessions refresh is a catch-up: news in it that isn't fresh
        // is flagged as such when handed on.
        val refreshes = watcher.client.sessionsRefreshes.value
        // A negative stored count is never a catch-up. With a stored 3 and a current 4, the poll
        // is a catch-up; with a stored -1, it is not.
        val caughtUp = watcher.refreshes >= 0 && refreshes != watcher.refreshes
        watcher.refreshes = refreshes
        val now = System.currentTimeMillis()
        if (previous == null) {
            // First success: seed the dedupe set with any permission questions and peer holds
            // already pending, and the told marks with what each chat holds, without announcing
            // them (a chat's next finished turn tells only its own replies).
            for (session in sessions.values) {
                for (req in session.permissionRequests) {
                    watcher.notifiedRequests.add("${session.id}:${req.id}")
                }
                watcher.toldEver[session.id] = session.seq
            }
            for (session in sessions.values) {
                for (req in PeerHolds.pending(session.agentState)) {
                    // The "peer:" segment keeps peer-hold keys apart from permission-request keys
                    // in the one dedupe set.
                    watcher.notifiedRequests.add("${session.id}:peer:${req.key}")
                }
            }
            // Group @-mention scan: for each unread group that isn't on screen, ask the agent
            // whether anyone called us there. On a match, raise the high-water mark in
            // `rangThrough` and flag the chat in `mentionChats`.
            val groups = sessions.values.filter {
                // A group never viewed reads as -1, so any seq of 0 or more counts as unread.
                People.isGroup(it) && (it.lastViewedSessionSeq ?: -1L) < it.seq &&
                    !watcher.onScreen(it.id)
            }
            for (g in groups) {
                watcher.scope.launch {
                    // A failed lookup counts as no mention, and since each group runs in its own
                    // coroutine, it doesn't stop the others.
                    val calledThrough = runCatching { watcher.callingMeNow(g.id) }.getOrNull()
                    if (calledThrough != null) {
                        // Taking the max keeps the mark from moving back: with 12 stored and 9
                        // arriving, it stays 12.
                        watcher.rangThrough.merge(g.id, calledThrough) { a, b -> maxOf(a, b) }
                        watcher.client.mentionChats.update { it + g.id }
                    }
                }
            }
            return
        }
        for (session in sessions.values) {
            // During a catch-up, news older than `catchUpFreshMs` is flagged as stale.
            watcher.onSession(
                previous[session.id],
                session,
                caughtUp && now - watcher.newsAt(session) > watcher.catchUpFreshMs,
            )
        }
    }
}
