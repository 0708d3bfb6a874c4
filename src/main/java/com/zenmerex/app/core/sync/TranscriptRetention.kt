package com.zenmerex.app.core.sync

import com.zenmerex.app.platform.nowMs
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bounds how much transcript is kept in memory.
 *
 * A chat that is not held and has not been seen for [Tuning.graceMs] is dropped, except
 * for the [Tuning.keepRecent] most recently seen ones, which are cut to a newest tail.
 * Held chats that are not whole are cut to row and byte limits that depend on whether
 * they are windowed, shown, or read backwards, and on how long the app has been hidden.
 *
 * Everything is expressed through [Chats] and [now], and work is done by a single
 * scheduled sweep.
 */
class TranscriptRetention(
    private val scope: CoroutineScope,
    private val chats: Chats,
    @Volatile internal var tuning: Tuning = Tuning(),
    @Volatile internal var now: () -> Long = ::nowMs,
) {
    /** One stored row: its seq and its size in bytes. */
    data class Row(val seq: Long, val bytes: Int)

    /** The limits. Times are in [now] milliseconds. */
    data class Tuning(
        /** How many of the most recently seen unheld chats are bounded instead of dropped. */
        val keepRecent: Int = 3,
        val graceMs: Long = 3L * 60_000,
        /** Default delay before a sweep. */
        val debounceMs: Long = 1_000,
        /** Retained newest tail: rows and stored bytes. */
        val tailRows: Int = 300,
        val tailBytes: Long = 6L * 1024 * 1024,
        /** Limits for a chat that is not shown while the app has been hidden past the grace. */
        val hiddenRows: Int = 1_500,
        val hiddenBytes: Long = 24L * 1024 * 1024,
        /** Limits for any other chat that is not reading older rows. */
        val shownRows: Int = 2_000,
        val shownBytes: Long = 32L * 1024 * 1024,
        /** Rows allowed over a limit before a cut happens. */
        val slackRows: Int = 150,
        /** Fewest rows a cut keeps, even over the byte limit. */
        val minRows: Int = 20,
    )

    /** What the policy reads from, and does to, its host. */
    interface Chats {
        fun inMemory(): Collection<String>

        fun held(id: String): Boolean

        fun whole(id: String): Boolean

        fun rows(id: String): List<Row>

        fun appVisible(): Boolean

        fun shown(id: String): Boolean

        /** True when the phone is reading older history rather than following the tail. */
        fun readingOlder(id: String): Boolean = false

        /** True while only a window of the newest rows is loaded. */
        fun windowed(id: String): Boolean = false

        /**
         * Release everything for [id]. False means it was not done right now, so the
         * caller must retry.
         */
        fun drop(id: String): Boolean

        /** Keep only store seqs in the inclusive newest tail starting at [top]. */
        fun cut(
            id: String,
            top: Long,
        )
    }

    private val seenAt = ConcurrentHashMap<String, Long>()

    /** [now] time at which the app was first found hidden; null while visible. */
    @Volatile
    private var hiddenSince: Long? = null

    /** Deadline of the one pending sweep, in [now] time; null while none is scheduled. */
    @Volatile
    private var due: Long? = null

    private val lock = Any()

    private var timer: Job? = null

    /** Records that [id] was seen now and schedules a sweep. */
    fun seen(id: String) {
        seenAt[id] = now()
        schedule()
    }

    /** Schedules a sweep unless [id] is held and whole. */
    fun grew(id: String) {
        // Held whole chats are never bounded, so their growth needs no sweep.
        if (!chats.held(id) || !chats.whole(id)) schedule()
    }

    /**
     * One sweep after [delayMs], coalesced: while a sweep is pending no later than this
     * one would be, the request is ignored.
     */
    fun schedule(delayMs: Long = tuning.debounceMs) {
        val at = now() + delayMs
        synchronized(lock) {
            // A request due no earlier than the pending sweep is ignored, and an earlier one
            // replaces it.
            if (due != null && due!! <= at && timer?.isActive == true) return
            timer?.cancel()
            due = at
            timer =
                scope.launch {
                    delay(delayMs)
                    // Cleared before the sweep because the running job still counts as active. A
                    // stale deadline would make the reschedule below return early and be lost.
                    synchronized(lock) { due = null }
                    // A retry never comes sooner than debounceMs.
                    sweep()?.let { schedule(maxOf(it, tuning.debounceMs)) }
                }
        }
    }

    /**
     * Drops or bounds chats per the policy. Returns the delay until another sweep is
     * needed, or null when there is nothing left to wait for.
     */
    internal fun sweep(): Long? {
        val at = now()
        val visible = chats.appVisible()
        // Hidden time counts from the first sweep that finds the app hidden, and restarts once it
        // is visible.
        hiddenSince = if (visible) null else hiddenSince ?: at
        var next: Long? = null
        val live = chats.inMemory().toSet()
        // Seen times of chats no longer in memory are forgotten, so the map cannot grow without
        // end.
        seenAt.keys.retainAll(live)
        // An unheld chat never seen gets the current time, so it starts a full grace instead of
        // being dropped at once.
        val stranded =
            live.filter { !chats.held(it) }.onEach { seenAt.putIfAbsent(it, at) }
        // Most recently seen first: only the newest few are kept, as bounded tails.
        val ranked = stranded.sortedByDescending { seenAt[it] ?: at }
        // The index also counts chats still in grace, so a chat past grace ranked below keepRecent
        // is dropped even when every newer one is still in grace.
        ranked.forEachIndexed { index, id ->
            val idle = at - (seenAt[id] ?: at)
            if (idle < tuning.graceMs) {
                // Wake when the earliest grace runs out.
                next = minOf(next ?: (tuning.graceMs - idle), tuning.graceMs - idle)
            } else if (index < tuning.keepRecent) {
                bound(id, tuning.tailRows, tuning.tailBytes)
            } else if (!chats.drop(id)) {
                next = minOf(next ?: tuning.debounceMs, tuning.debounceMs) // busy: retry soon
            }
        }
        val backgroundFor = hiddenSince?.let { at - it }
        // While hidden under the grace, wake when it ends so the hidden limits then apply.
        if (backgroundFor != null && backgroundFor < tuning.graceMs) {
            next = minOf(next ?: tuning.graceMs - backgroundFor, tuning.graceMs - backgroundFor)
        }
        for (id in live.filter { chats.held(it) && !chats.whole(it) }) {
            // Order matters: windowed wins over hidden. A chat reading older rows is cut only when
            // windowed, or when hidden past grace and not shown.
            when {
                chats.windowed(id) -> bound(id, tuning.tailRows, tuning.tailBytes)
                backgroundFor != null && backgroundFor >= tuning.graceMs && !chats.shown(id) ->
                    bound(id, tuning.hiddenRows, tuning.hiddenBytes)
                !chats.readingOlder(id) -> bound(id, tuning.shownRows, tuning.shownBytes)
            }
        }
        return next
    }

    /**
     * An on-demand drop+trim. Drops every unheld chat it can, then cuts held partial
     * chats to the newest tail, and schedules a sweep. Returns (dropped, cut) counts.
     */
    fun trim(): Pair<Int, Int> {
        val live = chats.inMemory().toSet()
        // Unlike sweep, this ignores grace and keepRecent, and counts only drops that succeeded.
        val dropped = live.filter { !chats.held(it) }.count { chats.drop(it) }
        val trimmed =
            live.filter { chats.held(it) && !chats.whole(it) && (!chats.readingOlder(it) || chats.windowed(it)) }.count { id ->
                val top = cutPoint(chats.rows(id), tuning.tailRows, tuning.tailBytes, tuning.minRows)
                if (top != null) chats.cut(id, top)
                top != null
            }
        schedule()
        return dropped to trimmed
    }

    /** Cut a chat down to the newest tail within [rows] and [bytes]. */
    private fun bound(
        id: String,
        rows: Int,
        bytes: Long,
    ) {
        val list = chats.rows(id)
        // Summed as Long so a large total cannot overflow Int.
        val stored = list.sumOf { it.bytes.toLong() }
        val wantRows = rows
        val wantBytes = bytes
        // Trim only with slack, so a growing chat is not cut on every sweep.
        if (list.size <= wantRows + tuning.slackRows && stored <= wantBytes + wantBytes / 2) return

        // Reached only past rows plus slack or 1.5 times bytes. For the tail defaults that is past
        // 450 rows or 9 MiB, and the cut goes back to 300 rows and 6 MiB.
        val top = cutPoint(list, wantRows, wantBytes, tuning.minRows)

        if (top != null) chats.cut(id, top)
    }

    companion object {
        /**
         * The inclusive seq to keep so the retained tail is the newest rows bounded by
         * both [maxRows] and [maxBytes] (never splitting a row), or null when nothing can be
         * cut. [minRows] keeps the byte bound from cutting the tail to nothing.
         */
        fun cutPoint(
            rows: List<Row>,
            maxRows: Int,
            maxBytes: Long,
            minRows: Int,
        ): Long? {
            // At least one row is always kept.
            val min = minRows.coerceAtLeast(1)
            var stored = 0L
            var kept = 0
            for (row in rows) {
                // Rows are taken from the front, so the list must be newest first. Example: 100
                // KiB rows against 6 MiB keep 61 rows, while twenty 1 MiB rows still keep all 20
                // through minRows.
                if (kept >= min && (kept >= maxRows || stored + row.bytes > maxBytes)) break
                stored += row.bytes
                kept += 1
            }
            // Null when every row fits, including an empty list. Otherwise kept is at least 1, so
            // the index is valid.
            return if (kept >= rows.size) null else rows[kept - 1].seq
        }
    }
}
