package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The cached chat tails, one per session: the most recent raw rows, persisted
 * to `tails/<sessionId>.json` and bounded both by row count ([ROWS]) and by
 * content size ([BYTES]).
 */
class ChatTails(
    private val scope: CoroutineScope,
    private val read: (String) -> JsonElement,
    private val write: (String, JsonElement) -> Boolean,
    private val open: (String, JsonObject) -> RawMessage?,
    private val gone: (String, String, String?) -> Boolean,
) {
    /** The cursor a tail was fetched at: the transcript seq and the messages version. */
    data class At(val seq: Long, val version: Long)

    private class Tail(val at: At, val raw: List<JsonObject>, val deletes: Long)

    private val tails = java.util.concurrent.ConcurrentHashMap<String, Tail>()
    private val looked = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    /** Decrypted bodies, keyed to the tail they came from : a tail is immutable once kept. */
    private val opened = java.util.concurrent.ConcurrentHashMap<String, Opened>()
    private val saves = java.util.concurrent.ConcurrentHashMap<String, Job>()
    private val lock = Any()

    private class Opened(val tail: Tail, val rows: List<RawMessage>)

    fun rows(sessionId: String): List<RawMessage>? {
        val tail = tail(sessionId)
        if (tail == null) {
            return null
        }
        // Decrypted rows are held against the identity of the tail they came
        // from, and only once at least one body actually decrypted.
        val cached = opened[sessionId]
        val openRows = if (cached != null && cached.tail === tail) {
            cached.rows
        } else {
            tail.raw.mapNotNull { open(sessionId, it) }.also { fresh ->
                if (fresh.any { it.body != null }) {
                    opened[sessionId] = Opened(tail, fresh)
                }
            }
        }
        // What the user has deleted stays deleted : the cache holds the old rows.
        val kept = openRows.filterNot { gone(sessionId, it.id, it.localId) }
        return kept.ifEmpty { null }
    }

    /** Whether the held tail already covers the given cursor and delete count. */
    fun fresh(sessionId: String, seq: Long, version: Long, deletes: Long): Boolean {
        val tail = tail(sessionId) ?: return false
        // The delete count must match exactly, so any change to it forces a refetch even when the
        // cursor is ahead.
        return tail.at.seq >= seq && tail.at.version >= version && tail.deletes == deletes
    }

    /**
     * Merges the incoming page into what is already held, keeping the fresher
     * revision of each row by id, then keeps the newest rows within the bounds.
     * The cursor never moves backwards.
     */
    fun keep(sessionId: String, at: At, raw: List<JsonObject>, deletes: Long) {
        // An empty page moves neither the cursor nor the delete count.
        if (raw.isEmpty()) {
            return
        }
        synchronized(lock) {
            val held = tail(sessionId)
            val byId = LinkedHashMap<String, JsonObject>()
            // Held rows go in first, so an incoming row replaces a held one only when
            // RowRevisions.fresher says it is newer; rows without an id are dropped.
            for (row in ((held?.raw ?: emptyList()) + raw)) {
                val id = row["id"].getStr() ?: continue
                val kept = byId[id]
                if (kept === null || RowRevisions.fresher(RowRevisions.of(row), RowRevisions.of(kept))) {
                    byId[id] = row
                }
            }
            // A row with no seq sorts as 0, so it is trimmed first.
            val held2 = byId.values.sortedByDescending { it["seq"].getLong() ?: 0L }
            // Bounded by row count and by content size; the newest row is kept
            // even when it alone exceeds the size bound.
            var held3 = 0
            val fit = mutableListOf<JsonObject>()
            for (row in held2.take(ROWS)) {
                // The size is the character length of content.c; rows without it add nothing.
                // Example: rows of 30000 chars give running totals of 30000, 60000 and 90000, so
                // two rows are kept.
                held3 += row["content"].get("c").getStr()?.length ?: 0
                // Stop instead of skipping, so the kept rows are always the newest ones in an
                // unbroken run.
                if (held3 > BYTES) break
                fit.add(row)
            }
            val rows2 = fit.ifEmpty { held2.take(1) }
            val kept = Tail(
                At(
                    maxOf(at.seq, rows2.maxOfOrNull { it["seq"].getLong() ?: 0L } ?: 0L, held?.at?.seq ?: 0L),
                    maxOf(at.version, held?.at?.version ?: 0L),
                ),
                rows2,
                deletes,
            )
            tails[sessionId] = kept
        }
        save(sessionId)
    }

    private fun tail(sessionId: String): Tail? {
        tails[sessionId]?.let { return it }
        // Only the first caller per session reads the file; later callers get whatever is in
        // memory, so a file with no rows is never re-read.
        if (looked.put(sessionId, true) != null) {
            return tails[sessionId]
        }
        val data = read(name(sessionId))
        val cached = data as? JsonObject ?: return null
        // Tolerant: a stale shape loads as no tail and is refetched, rather
        // than failing and stranding the session.
        val rows = cached["rows"]?.getArr()?.mapNotNull { it.getObj() }.orEmpty()
        if (rows.isEmpty()) {
            return null
        }
        // Delete counts are not persisted, so a tail loaded from disk counts as fresh only for a
        // delete count of 0.
        val tail = Tail(
            At(
                cached["seq"].getLong() ?: 0L,
                cached["version"].getLong() ?: 0L,
            ),
            rows,
            0L,
        )
        // Another reader may have faulted the same tail while it decoded, and any
        // rows IT has since merged must outlive ours.
        return synchronized(lock) { tails[sessionId] ?: tail.also { tails[sessionId] = it } }
    }

    private fun save(sessionId: String) {
        // Each keep restarts the delay, so a burst of keeps leads to one write of the latest tail.
        saves.remove(sessionId)?.cancel()
        saves[sessionId] = scope.launch {
            delay(SAVE_DELAY_MS)
            val tail = tails[sessionId] ?: return@launch
            write(name(sessionId), jsonOf(
                "seq" to tail.at.seq,
                "version" to tail.at.version,
                "rows" to kotlinx.serialization.json.JsonArray(tail.raw),
            ))
        }
    }

    private fun name(sessionId: String) = "tails/$sessionId.json"

    companion object {
        const val ROWS = 30
        const val BYTES = 65536
        const val SAVE_DELAY_MS = 1_000L
    }
}
