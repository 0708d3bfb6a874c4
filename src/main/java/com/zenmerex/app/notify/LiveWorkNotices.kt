/*
 * Turns live message rows into idle and plan work notices for one account, reporting each source
 * at most once. baseline sets per-session sequence cursors for a new connection epoch, snapshot
 * raises one cursor, and message accepts only rows past the cursor in the current epoch. All state
 * is guarded by the instance lock.
 */
package com.zenmerex.app.notify

import com.zenmerex.app.core.assistants.AssignmentNotices
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.IdleNotices
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.plans.PlanNotices

/**
 * Live edge detector for background work notices. Only rows of the current
 * connection epoch that advance a session's cursor are considered.
 */
class LiveWorkNotices(private val account: String) {
    /**
     * Epoch of the latest baseline; starting at -1 means any non-negative epoch needs one.
     */
    private var connection = -1L
    private val through = mutableMapOf<String, Long>()
    private val sources = linkedSetOf<String>() // bounded to 256 entries

    fun needsBaseline(epoch: Long): Boolean = synchronized(this) { epoch > connection }

    fun baseline(epoch: Long, sessions: Collection<SessionInfo>): Unit = synchronized(this) {
        if (epoch < connection) return
        connection = epoch
        // Cursors never move back: a session listed at seq 5 with a stored 8 keeps 8. Sessions not
        // in the list are dropped.
        val next = sessions.associate { it.id to maxOf(it.seq, through[it.id] ?: 0L) }
        through.clear()
        through.putAll(next)
    }

    fun snapshot(epoch: Long, session: SessionInfo): Unit = synchronized(this) {
        if (epoch != connection) return
        through[session.id] = maxOf(session.seq, through[session.id] ?: 0L)
    }

    fun message(epoch: Long, session: SessionInfo, row: RawMessage, now: Long): WorkNotice? =
        synchronized(this) {
            if (epoch != connection) return null
            val previous = through[session.id] ?: return null
            if (row.seq <= previous) return null
            // The cursor advances before the freshness checks, so a rejected row is still
            // consumed.
            through[session.id] = row.seq
            // Only fresh (at most two minutes old), unedited rows
            if (row.id.isBlank() || row.createdAt <= 0 || row.createdAt > now ||
                now - row.createdAt > 120_000L || row.updatedAt > row.createdAt) return null
            val key = Assistants.avatarKey(session) ?: return null
            if (Assistants.isTeamDouble(session)) return null
            val body = row.body ?: return null
            if (body["role"].getStr() != "user" || body["content"].get("type").getStr() != "text" ||
                AssignmentNotices.parse(body["meta"]) != null) return null
            // Idle notices take precedence over plan notices; an idle notice with a peer yields
            // nothing rather than falling back to a plan notice.
            val notice = IdleNotices.parse(body["meta"])?.let {
                if (it.peer != null) return null
                WorkNotice(account, session.id, key, row.id, WorkNotice.Kind.Assignment,
                    it.sessionId, it.outcome, row.createdAt, IdleNotices.line(it),
                    "idle:${it.sessionId}:${row.id}")
            } ?: PlanNotices.parse(body["meta"])?.let {
                WorkNotice(account, session.id, key, row.id, WorkNotice.Kind.Plan,
                    it.id ?: "watch", it.kind, row.createdAt, PlanNotices.line(it),
                    "plan:${it.id ?: "watch"}:${it.kind}:${it.at ?: row.id}")
            } ?: return null
            // The dedup key combines the session id and the source key; a repeat returns null.
            if (!sources.add("${session.id}:${notice.sourceKey}")) return null
            // Evicts the oldest keys first to keep at most 256, after which those sources can be
            // reported again.
            while (sources.size > 256) sources.remove(sources.first())
            return notice
        }
}
