/*
 * Periodically archives sessions that have been idle longer than an account-configured number of
 * hours. A coroutine launched by start waits once, then calls sweep on a fixed interval. Each
 * sweep reads the hour setting and filters candidates through due. It then re-fetches each
 * candidate, checks it again, and hands it to stopAndArchive, which stops an active session before
 * archiving it. The failedAt map persists across sweeps, so a session whose attempt threw is
 * skipped for an hour. The companion functions read and write the setting and judge eligibility
 * without touching the client.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.with
import com.zenmerex.app.core.people.People
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** A timed auto-archive policy kept in account settings. Stored as
 * {@code zenmerexAutoArchiveV1}:
 * <pre>{
 *   "v": 1,
 *   "hours": 24            // 0 = auto-archive off; N = archive a session idle ≥ N hours
 * }</pre>
 *
 * An absent record means DEFAULT_HOURS (1 day). The policy is "archive a
 * session that has been IDLE for at least N hours". */
class AutoArchive(private val client: HappierClient) {

    /** sessionId → epoch-ms of a failed attempt, for the retry backoff. */
    private val failedAt = ConcurrentHashMap<String, Long>()

    fun start(scope: CoroutineScope) {
        scope.launch {
            delay(START_DELAY_MS)
            while (true) {
                // Catching here keeps the loop alive after a failed sweep, so the next attempt
                // still comes EVERY_MS later.
                try { sweep() } catch (t: Throwable) { AppLog.w(TAG, "auto-archive", t) }
                delay(EVERY_MS)
            }
        }
    }

    /** Archive every live session idle ≥ the account policy. */
    suspend fun sweep(now: Long = System.currentTimeMillis()) {
        // Due sessions are re-read fresh before anything is stopped or archived.
        client.guardianSessions.sweep()
        // Settings not loaded yet means no sweep at all. A loaded settings object that merely
        // lacks the record instead falls back to DEFAULT_HOURS.
        val settings = client.accountSettings.value ?: return
        val hours = hours(settings)
        if (hours <= 0) return  // off
        val due = due(
            sessions = client.sessions.value.values,
            now = now,
            hours = hours,
            pinned = client.pins.value.keys,
            watched = client.assistantLinks.watched.value.keys,
        )
        for (s in due) {
            val failed = failedAt[s.id] ?: 0L
            // Example: a failure recorded at 10:00 with RETRY_MS of one hour blocks the session
            // until 11:00, after which the stale timestamp no longer matters.
            if (failed > now - RETRY_MS) continue
            try {
                val fresh = client.refreshSession(s.id)
                // The snapshot may be stale, so the fresh copy is re-checked with the current
                // time, pins and watches. A null refresh skips the session.
                if (fresh != null && due(listOf(fresh), System.currentTimeMillis(), hours, client.pins.value.keys, client.assistantLinks.watched.value.keys).isNotEmpty()) {
                    stopAndArchive(s.id)
                }
            } catch (t: Throwable) {
                // The sweep's starting `now` is recorded, not the moment the call failed.
                failedAt[s.id] = now
                AppLog.w(TAG, "auto-archive ${s.id}", t)
            }
        }
    }

    /** Stops a still-active session and waits up to [STOP_WAIT_MS] for it to
     * come to rest, then archives it. */
    suspend fun stopAndArchive(sessionId: String) {
        // Only a session the cached map reports as active is stopped and waited on. Any other
        // session is archived directly.
        if (client.sessions.value[sessionId]?.active == true) {
            client.stopSession(sessionId)
            val deadline = System.currentTimeMillis() + STOP_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                // Polls once per second. If the deadline passes with the session still active, the
                // loop ends and archive is called anyway.
                if (client.refreshSession(sessionId)?.active == false) break
                delay(1_000)
            }
        }
        client.archive(sessionId)
    }

    companion object {
        private const val TAG = "AutoArchive"

        const val SETTINGS_KEY = "homeagentAutoArchiveV1"
        /** Delay before the first sweep. */
        private const val START_DELAY_MS = 60_000L
        /** A session idle past its threshold waits at most this much more. */
        private const val EVERY_MS = 10 * 60_000L
        /** A failed attempt is retried after this long. */
        private const val RETRY_MS = 60 * 60_000L
        /** How long to wait for a stopped session to go inactive. */
        private const val STOP_WAIT_MS = 75_000L

        /** Default idle threshold, hours (1 day). Applies when no record exists. */
        const val DEFAULT_HOURS = 24

        /** Settings-UI choices, hours; 0 = off. */
        val CHOICES = listOf(0, 12, DEFAULT_HOURS, 72, 168)

        /** Configured idle window, hours. */
        fun hours(settings: JsonObject?): Int =
            settings.get(SETTINGS_KEY).get("hours").getLong()?.toInt()?.coerceAtLeast(0) ?: DEFAULT_HOURS

        /** Returns the settings with the window set under [SETTINGS_KEY]. */
        fun withHours(settings: JsonObject, hours: Int): JsonObject {
            // The whole record is replaced and always tagged version 1. Negative hours are not
            // clamped here, but hours() clamps them to 0 when reading.
            return settings.with(SETTINGS_KEY, jsonOf("v" to 1, "hours" to hours))
        }

        /** Human label for an idle window ("24 ч без активности"). */
        fun describe(hours: Int): String = when {
            hours <= 0 -> "Не архивировать"
            // Example: 72 gives "3 дн." and 168 gives "7 дн.", while 24 falls through to the next
            // branch and 36 to the hour form.
            hours % 24 == 0 && hours >= 48 -> "${hours / 24} дн. без активности"
            hours == 24 -> "Сутки без активности"
            else -> "$hours ч без активности"
        }

        /** Sessions that must NEVER be auto-archived. Archiving stops the
         * session, and in flight that is work lost. */
        fun keeps(s: SessionInfo): Boolean {
            // Any single condition is enough to protect the session from archiving.
            return s.isWorking ||
                (s.active && (s.latestTurnStatus == "in_progress" || s.runtimeActivityState == "active")) ||
                s.awaitsAnswer || s.pendingCount > 0 ||
                s.usageLimitIssue != null
        }

        /** Live, idle-long-enough, non-pinned, unwatched sessions that are not
         * chats, assistants or team doubles, and are safe to stop. A
         * `lastActivityAt` of 0 is excluded — no known idle time means no
         * threshold can be proven. */
        fun due(
            sessions: Collection<SessionInfo>,
            now: Long,
            hours: Int,
            pinned: Set<String>,
            watched: Set<String>,
        ): List<SessionInfo> {
            if (hours <= 0) return emptyList()
            // Multiplying by a Long literal avoids Int overflow. Example: hours 24 puts the cutoff
            // 86,400,000 ms before now.
            val before = now - hours * 3_600_000L
            // `1 until before` needs a positive timestamp strictly earlier than the cutoff, so
            // activity exactly at the cutoff does not make a session due.
            return sessions.filter { s ->
                s.archivedAt == null &&
                    !People.isChat(s) &&
                    !Assistants.isAssistant(s) &&
                    !Assistants.isTeamDouble(s) &&
                    s.lastActivityAt in 1 until before &&
                    s.id !in pinned &&
                    s.id !in watched &&
                    !keeps(s)
            }
        }
    }
}
