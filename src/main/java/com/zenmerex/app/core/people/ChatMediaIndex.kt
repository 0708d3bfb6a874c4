package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.RowRevisions
import com.zenmerex.app.core.text.SafeLinks
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One chat's media-carrying rows, paged from the server and persisted
 * through [read] and [write].
 */
class ChatMediaIndex(
    val sessionId: String,
    /** Pages rows before or after a sequence, at most limit rows.
     *  before=null+after=null is the newest page. */
    private val fetch: suspend (before: Long?, after: Long?, limit: Int) -> Page,
    /** Opens a stored row; null when it cannot be opened. */
    private val open: (JsonObject) -> RawMessage?,
    /** Ids among these rows that carry media worth keeping. */
    private val carries: (List<RawMessage>) -> Set<String>,
    /** The eviction frontier, sequences at or below it are gone. */
    private val floor: () -> Long,
    /** Reads the persisted index. */
    private val read: () -> JsonElement? = { null },
    /** Persists the index. */
    private val write: (JsonElement) -> Unit = { },
    private val confirmedGone: (id: String?, localId: String?) -> Boolean = { _, _ -> false },
) {
    data class Page(val rows: List<JsonObject>, val hasMore: Boolean)

    /** Opened rows by id and the scanned sequence range. */
    data class State(
        val rows: Map<String, RawMessage> = emptyMap(),
        val top: Long = 0,
        val bottom: Long = 0,
        val complete: Boolean = false,
        val scanning: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** Stored rows by id, kept unopened; opening happens in reopen(). */
    private val raw = LinkedHashMap<String, JsonObject>()
    /** The newest revision of each row dropped as non-carrying, so a staler
     *  copy cannot bring it back. */
    private val left = HashMap<String, Long>()
    /** Serializes scans. */
    private val lock = Mutex()
    private var loaded = false
    @Volatile
    private var closed = false

    /** Clears the index; later saves are skipped and pending pages are cancelled. */
    fun close() {
        // Set under the same lock save() checks it under.
        synchronized(raw) { closed = true; raw.clear(); left.clear() }
        _state.update { State() }
    }

    /** Loads the stored index, pages rows newer than the stored top, then older
     *  ones down to the floor. Rows the chat already evicted are dropped. */
    suspend fun scan(): Unit = lock.withLock {
        load()

        val floorSeq = floor()
        if (floorSeq > 0) {
            // Rows at or below the eviction floor are gone from the chat.
            var pruned = 0
            synchronized(raw) {
                pruned = raw.size
                // Rows without a seq read as 0 and are pruned whenever the floor is above 0.
                raw.values.removeAll { (it["seq"].getLong() ?: 0L) <= floorSeq }
                pruned -= raw.size
            }
            if (pruned > 0) { reopen(); save() }
        }
        pruneConfirmed()

        _state.update { it.copy(scanning = true, error = null) }
        var fetched = false
        suspend fun pageOf(before: Long?, after: Long?): Page {
            // Checked before and after the fetch so a close() during a suspended fetch stops the
            // scan before the page is taken into the cleared index.
            if (closed) throw CancellationException("the chat is gone")
            return fetch(before, after, PAGE).also {
                if (closed) throw CancellationException("the chat is gone")
                // Visible rows are rebuilt once, when the first page arrives.
                if (!fetched) { fetched = true; reopen() }
            }
        }

        try {
            if (_state.value.top == 0L) {
                // Nothing stored yet: start from the newest page.
                val page = pageOf(null, null)
                // Rows without a seq move neither top nor bottom; a page with none of them marks
                // the index complete.
                val seqs = page.rows.mapNotNull { it["seq"].getLong() }
                take(page.rows)
                _state.update {
                    it.copy(
                        top = seqs.maxOrNull() ?: 0L,
                        bottom = seqs.minOrNull() ?: 0L,
                        complete = !page.hasMore || seqs.isEmpty(),
                    )
                }
                save()
            } else {
                // Pages forward from the stored top until nothing newer arrives.
                var after = _state.value.top
                while (true) {
                    val page = pageOf(null, after)
                    // Only rows past `after` count as progress.
                    val newer = page.rows.filter { (it["seq"].getLong() ?: 0L) > after }
                    take(newer)
                    newer.maxOfOrNull { it["seq"].getLong() ?: 0L }?.let { maxSeq ->
                        _state.update { it.copy(top = maxOf(it.top, maxSeq)) }
                    }
                    save()
                    // Stops on an empty advance as well as on hasMore = false, so a server that
                    // repeats the same page cannot loop forever.
                    if (newer.isEmpty() || !page.hasMore) break
                    after = _state.value.top
                }
            }

            // Then pages backwards below the stored bottom until the floor or the start.
            while (!_state.value.complete) {
                val bottom = _state.value.bottom
                // At bottom = floor + 1 nothing older survives eviction, so the scan is complete.
                // With floor 40 and bottom 41 no page is asked.
                if (bottom > floor() + 1) {
                    val page = pageOf(bottom, null)
                    // Only rows strictly below bottom count; rows without a seq read as 0 and are
                    // ignored.
                    val older = page.rows.filter { (it["seq"].getLong() ?: 0L) in 1L..<bottom }
                    take(older)
                    _state.update {
                        it.copy(
                            bottom = older.minOfOrNull { r -> r["seq"].getLong() ?: bottom } ?: bottom,
                            complete = older.isEmpty() || !page.hasMore,
                        )
                    }
                    save()
                } else {
                    _state.update { it.copy(complete = true) }
                    save()
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation does not become an error message; the finally still clears
            // scanning.
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(error = ErrorText.of(e, "Не удалось прочитать историю чата")) }
        } finally {
            _state.update { it.copy(scanning = false) }
        }
    }

    /** Applies one live row: keeps it when it carries media and is already held
     *  or falls within the scanned range, drops it otherwise. */
    fun replace(o: JsonObject) {
        load()
        val id = o["id"].getStr() ?: return
        val seq = o["seq"].getLong() ?: return
        val opened = open(o)
        // A row that opens without a body is neither kept, dropped nor recorded.
        if (opened != null && opened.body == null) return
        val keeps = opened?.let { carries(listOf(it)) }?.contains(id) == true
        val changed = synchronized(raw) {
            val before = raw[id]
            val stored = _state.value
            // A copy no fresher than the held or dropped revision changes nothing.
            if (stale(id, o)) false
            else if (keeps && before != null) {
                raw[id] = RowRevisions.withKnownRevision(o, before)
                left.remove(id)
                true
            } else if (keeps) {
                // A new carrying row joins only when its seq lies within the scanned range
                // [bottom, top]. With bottom 100 and top 250, seq 180 is kept and seq 260 waits
                // for the next forward page. Before any scan (top 0) nothing joins.
                if (
                    stored.top > 0 &&
                    seq <= stored.top &&
                    stored.bottom <= seq
                ) {
                    raw[id] = RowRevisions.withKnownRevision(o, before)
                    left.remove(id)
                    true
                } else false
            } else {
                // The revision is recorded even when the row was not held, so an older copy from a
                // later page cannot re-add it.
                RowRevisions.of(o)?.let { left[id] = it }
                raw.remove(id) != null
            }
        }
        if (!changed) return
        reopen()
        save()
    }

    /** Returns every row matched by [hit] on either identity; only the matched
     *  rows that are confirmed gone are removed. */
    fun drop(hit: (id: String?, localId: String?) -> Boolean): List<JsonObject> {
        load()
        var removed = false
        val opened = synchronized(raw) {
            val hits = raw.values.filter { hit(it["id"].getStr(), it["localId"].getStr()) }
            // Matched rows that are not confirmed gone stay stored but are still returned.
            val confirmed = hits.filter { confirmedGone(it["id"].getStr(), it["localId"].getStr()) }
            confirmed.forEach {
                it["id"].getStr()?.let { id ->
                    raw.remove(id)
                    removed = true
                }
            }
            hits
        }
        // Runs even when nothing was removed.
        reopen()
        if (removed) save()
        return opened
    }

    /** Removes stored rows that are confirmed gone. */
    private fun pruneConfirmed() {
        val removed = synchronized(raw) {
            raw.values.removeAll { confirmedGone(it["id"].getStr(), it["localId"].getStr()) }
        }
        if (removed) { reopen(); save() }
    }

    /** Rebuilds the visible rows from the stored ones. */
    fun reopen() {
        val o = synchronized(raw) { raw.values.toList() }.mapNotNull(open).filter { it.body != null }
        _state.update { it.copy(rows = o.associateBy { r -> r.id }) }
    }

    private fun take(rows: List<JsonObject>) {
        if (rows.isEmpty()) return
        val opened = rows.mapNotNull { o -> open(o)?.let { it to o } }
        val keep = carries(opened.mapNotNull { it.first.takeIf { r -> r.body != null } })
        val applied = synchronized(raw) {
            opened.filter { (opened, o) -> opened.body != null && !stale(opened.id, o) }
                .onEach { (opened, o) ->
                    val id = opened.id
                    if (id in keep) {
                        raw[id] = RowRevisions.withKnownRevision(o, raw[id])
                        left.remove(id)
                    } else {
                        raw.remove(id)
                        // Revisions of 0 or absent are not recorded, so such rows can come back.
                        RowRevisions.of(o)?.takeIf { it > 0 }?.let { left[id] = it }
                    }
                }
        }
        _state.update { s ->
            val hidden = opened.filter { it.first.body == null }.map { it.first.id }
            // Hidden and applied ids are removed first, then the applied rows that carry media are
            // added back; stale rows keep their visible entry.
            s.copy(rows = s.rows - hidden - applied.map { it.first.id }.toSet() +
                applied.mapNotNull { it.first.takeIf { r -> r.id in keep } }.associateBy { r -> r.id })
        }
    }

    private fun stale(id: String, o: JsonObject): Boolean {
        val incoming = RowRevisions.of(o)
        // The held revision wins; the dropped revision matters only when the row is not held.
        val current = raw[id]?.let(RowRevisions::of) ?: left[id]
        return !RowRevisions.fresher(incoming, current)
    }

    private fun load() {
        val s = synchronized(raw) {
            // Set even when nothing is read or the version differs, so load runs at most once.
            // This return leaves load().
            if (loaded) return
            loaded = true
            // Only version 1 is accepted; anything else leaves the index empty.
            val saved = read()?.takeIf { it["v"].getLong() == 1L } ?: return
            (saved["rows"].getArr() ?: emptyList()).mapNotNull { it.getObj() }
                .forEach { o -> o["id"].getStr()?.let { raw[it] = o } }
            saved
        }
        _state.update {
            it.copy(
                top = s["top"].getLong() ?: 0L,
                bottom = s["bottom"].getLong() ?: 0L,
                complete = s["complete"].getBool() == true,
            )
        }
        reopen()
    }

    private fun save() {
        synchronized(raw) {
            // Nothing is written after close(), so a scan finishing late cannot restore the
            // cleared index.
            if (closed) return
            val s = _state.value
            // A failed write is ignored.
            runCatching { write(jsonOf(
                "v" to 1,
                "top" to s.top,
                "bottom" to s.bottom,
                "complete" to s.complete,
                "rows" to JsonArray(raw.values.toList()),
            )) }
        }
    }

    companion object {
        /** Rows asked per page. */
        const val PAGE = 500

        /** Ids of the rows that carry files or web links. */
        fun carrying(rows: List<RawMessage>, myId: String?): Set<String> =
            People.messages(rows, myId)
                .filter { it.files.isNotEmpty() || SafeLinks.webLinks(it.text).isNotEmpty() }
                .map { it.id }.toSet()
    }
}
