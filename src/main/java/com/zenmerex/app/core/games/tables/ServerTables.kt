/*
 * Keeps this device's copy of the relay's tables in state flows. The copy is filled from a cache
 * file at construction, replaced by listings in load, and merged with single-table answers in
 * apply, where the copy with the later updatedAt wins. Moves go out through op. A queueable move
 * that fails for a passing reason, or whose table already has waiting moves, joins a per-table
 * queue that is kept in a file. flush sends that queue in order under a mutex, and retryLater
 * repeats flush with backoff delays in the given scope until the queue is empty. A counter in
 * stamps marks tables written through apply, so that a listing fetched before such a write does
 * not drop them.
 */
package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.outbox.SendBackoff
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The tables held on the relay, cached on this device. Moves that could
 *  not reach the relay are kept here as waiting and sent again later. */
class ServerTables(
    /** GET <path> → the JSON body. */
    private val get: suspend (String) -> JsonElement,
    /** POST <path> with a body → the JSON body. */
    private val post: suspend (String, JsonElement) -> JsonElement,
    /** Where saving and retrying run; without it neither happens. */
    private val scope: CoroutineScope? = null,
    private val cacheFile: File? = null,
    /** Moves kept here while the relay can't be reached. */
    private val waitingFile: File? = null,
) {
    /**
     * Table id to item. The map is replaced whole on each change, so collectors see a new map
     * every time.
     */
    private val _items = MutableStateFlow<Map<String, TableItem>>(emptyMap())
    val items: StateFlow<Map<String, TableItem>> = _items.asStateFlow()
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()
    private val _waiting = MutableStateFlow<Map<String, List<JsonObject>>>(emptyMap())

    /** Per table: the moves kept here while the relay couldn't be reached. */
    val waiting: StateFlow<Map<String, List<JsonObject>>> = _waiting.asStateFlow()

    /**
     * Set only by seedPreviewWaiting.
     */
    private val _previewOffline = MutableStateFlow(false)

    val previewOffline: StateFlow<Boolean> = _previewOffline.asStateFlow()

    /**
     * Lets one flush run at a time, so the flush launched by apply and the one in the retry loop
     * cannot post the same head move together.
     */
    private val sending = Mutex()
    /**
     * Writes of the waiting file happen one at a time. save() does not take this lock.
     */
    private val saving = Mutex()

    /** who wrote last — a listing fetched before that can't know the writer */
    private val stamps = MutableStateFlow(0L to mapOf<String, Long>())

    /**
     * Keeps a single retry loop running. It is cleared in the loop's finally block.
     */
    private var retrying = false

    init {
        // A cache that can't be read or parsed is ignored, and the map stays empty.
        cacheFile?.takeIf { it.isFile }?.let { f ->
            runCatching {
                val all = hJson.parseToJsonElement(f.readText()).arr ?: emptyList()
                _items.value = all.mapNotNull { TableItem.from(it) }.associateBy { it.id }
            }
        }
        waitingFile?.takeIf { it.isFile }?.let { f ->
            runCatching {
                // The file maps a table id to an array of moves. Entries that are not objects are
                // dropped, and empty lists are removed so they don't count as waiting.
                _waiting.value = (hJson.parseToJsonElement(f.readText()).obj ?: emptyMap()).mapValues { (_, v) ->
                    (v.arr ?: emptyList()).mapNotNull { it.obj }
                }.filterValues { it.isNotEmpty() }
            }
        }
        // Moves left waiting from an earlier run are tried again.
        if (_waiting.value.isNotEmpty()) retryLater()
    }

    /**
     * Null until a listing succeeds (true) or the route answers 404 (false).
     */
    private val _supported = MutableStateFlow<Boolean?>(null)
    val supported: StateFlow<Boolean?> = _supported.asStateFlow()

    /**
     * Replaces the waiting moves without saving them or starting a retry.
     */
    fun seedPreviewWaiting(moves: Map<String, List<JsonObject>>, offline: Boolean = true) {
        _waiting.value = moves
        _previewOffline.value = offline
    }

    fun table(id: String) = _items.value[id]

    fun unsupported() {
        _supported.value = false
        _loaded.value = true
    }

    /** Keeps only the viewer's own entry of the table's "open" object. */
    private fun own(t: TableItem): TableItem {
        val open = t.json["open"].obj ?: return t
        // If viewer doesn't parse as an Int, me is null and every entry of "open" is removed.
        val me = (t.json["viewer"] as? JsonPrimitive)?.content?.toIntOrNull()
        val kept = open.filterKeys { me?.toString() == it }
        // Nothing was removed, so the same instance is returned.
        if (kept.size == open.size) return t
        return TableItem(JsonObject(t.json + ("open" to JsonObject(kept))))
    }

    suspend fun load() {
        // Rows written after this stamp are kept even when the listing lacks them.
        val from = stamps.value.first
        val r: JsonElement
        try {
            r = get("/v1/zenmerex/tables")
        } catch (e: HttpException) {
            // A server without this route: the tables stay hidden.
            if (e.code == 404) {
                unsupported()
                return
            }
            // For any other failure, waiting moves get a retry loop and the error still reaches
            // the caller.
            if (_waiting.value.isNotEmpty()) retryLater()
            throw e
        }
        _supported.value = true
        // A missing "tables" field acts as an empty listing, which drops every row not written
        // since from.
        val all = r["tables"].arr.orEmpty()
            .mapNotNull { TableItem.from(it)?.let(::own) }
        _items.update { cur ->
            // A row kept here that is newer than the listed one wins.
            val listed = all.associate { t ->
                t.id to (cur[t.id]?.takeIf { it.updatedAt > t.updatedAt } ?: t)
            }
            val touched = stamps.value.second
            // Untouched rows have -1, which is never above from, so they vanish when unlisted.
            listed + cur.filterKeys { it !in listed && (touched[it] ?: -1L) > from }
        }
        _loaded.value = true
        save()
        // Runs inside this call, so load returns only after the waiting moves have been tried.
        flush()
    }

    suspend fun refresh(id: String) {
        // Failures, and answers without a parseable table, leave the cache as it is.
        runCatching { apply(get("/v1/zenmerex/tables/$id")["table"]) }
    }

    fun apply(json: JsonElement?) {
        val t = own(TableItem.from(json) ?: return)
        // The relay answered, so waiting moves may go through now.
        if (_waiting.value.isNotEmpty()) scope?.launch { flush() }
        // The stamp is raised even when the incoming row is older and is not stored.
        stamps.update { (n, m) -> (n + 1) to (m + (t.id to n + 1)) }
        var changed = false
        _items.update { all ->
            val cur = all[t.id]
            // When updatedAt is equal, the incoming row replaces the cached one.
            if (cur != null && cur.updatedAt > t.updatedAt) {
                all
            } else {
                changed = true
                all + (t.id to t)
            }
        }
        if (changed) save()
    }

    suspend fun create(body: JsonObject): TableItem {
        val r = post("/v1/zenmerex/tables", body)
        // The returned item is parsed directly and is not passed through own. The stored copy is
        // passed through own.
        val item = TableItem.from(r["table"]) ?: error("Сервер не создал стол")
        apply(r["table"])
        return item
    }

    /** Sends one move. A queueable move joins the waiting ones when its table
     *  already has some, so it cannot overtake them. */
    suspend fun op(id: String, body: JsonObject): TableItem.Change {
        // Keeps order within a table: a queueable move never goes ahead of moves already waiting
        // for that table.
        if (body["op"].str in QUEUEABLE && _waiting.value[id].orEmpty().isNotEmpty()) {
            return queue(id, body)
        }
        try {
            val r = post("/v1/zenmerex/tables/$id/op", body)
            apply(r["table"])
            // Done carries the relay's table as parsed. "failed" is returned when the answer holds
            // no table.
            return TableItem.from(r["table"])?.let { TableItem.Change.Done(it) }
                ?: TableItem.Change.Refused("failed")
        } catch (e: Exception) {
            val transient = SendErrors.classify(e) == SendFailure.Transient
            if (transient) {
                // Moves outside QUEUEABLE are not kept. They are refused as "failed".
                if (body["op"].str !in QUEUEABLE) return TableItem.Change.Refused("failed")
                return queue(id, body)
            }
            val code = (e as? HttpException)?.errorCode ?: "failed"
            AppLog.i("Tables", "the relay refused ${body["op"].str} at $id: $code")
            // A 404 removes the table from the local map.
            if ((e as? HttpException)?.code == 404) _items.update { it - id }
            // For these codes the table is fetched again before the refusal is returned.
            if (code == "stale" || code == "not_your_turn") refresh(id)
            return TableItem.Change.Refused(code)
        }
    }

    private suspend fun queue(id: String, body: JsonObject): TableItem.Change {
        _waiting.update { it + (id to it[id].orEmpty() + body) }
        saveWaiting()
        retryLater()
        // The move is only queued. Done returns the cached table unchanged, and if the table isn't
        // cached the result is Refused while the move still waits.
        return table(id)?.let { TableItem.Change.Done(it) } ?: TableItem.Change.Refused("failed")
    }

    private fun retryLater() {
        val sc = scope ?: return
        if (retrying) return
        retrying = true
        sc.launch {
            try {
                var attempt = 0
                while (_waiting.value.isNotEmpty()) {
                    // attempt starts at 1 in each loop, and the delay comes before every flush.
                    delay(SendBackoff.delayMs(++attempt))
                    flush()
                }
            } finally {
                retrying = false
            }
        }
    }

    /** Sends the waiting moves in order, table by table; stops at the first
     *  one that fails for a passing reason and tries again later. */
    suspend fun flush() {
        sending.withLock {
            // The table ids are copied first. Tables queued during the pass are handled by a later
            // flush.
            for (id in _waiting.value.keys.toList()) {
                while (true) {
                    // Always the head of the list, so moves within a table go out in the order
                    // they were queued.
                    val body = _waiting.value[id]?.firstOrNull() ?: break
                    val done = try {
                        apply(post("/v1/zenmerex/tables/$id/op", body)["table"])
                        true
                    } catch (e: Exception) {
                        val transient = SendErrors.classify(e) == SendFailure.Transient
                        if (!transient) {
                            AppLog.i(
                                "Tables",
                                "a waiting ${body["op"].str} at $id was refused: ${(e as? HttpException)?.errorCode}"
                            )
                        }
                        // A refusal that isn't transient counts as done. The move is logged and
                        // removed, and it is not retried.
                        !transient
                    }
                    if (!done) {
                        retryLater()
                        // A transient failure ends the whole pass, so later tables wait as well.
                        return
                    }
                    _waiting.update { m ->
                        val list = m[id].orEmpty()
                        // The move is removed by equality rather than by position, because the
                        // list may have changed during the post. Of two equal moves, the first is
                        // removed. If the move is already gone (k < 0), the list is left
                        // unchanged.
                        val k = list.indexOf(body)
                        val rest = if (k < 0) list else list.take(k) + list.drop(k + 1)
                        if (rest.isEmpty()) m - id else m + (id to rest)
                    }
                    saveWaiting()
                }
            }
        }
    }

    private suspend fun saveWaiting() {
        val f = waitingFile ?: return
        saving.withLock {
            // The snapshot is taken inside the lock, so the last write holds the latest queue.
            val snapshot = JsonObject(_waiting.value.mapValues { JsonArray(it.value) })
            runCatching { f.writeReplacing(snapshot.toString()) }
                .onFailure { AppLog.w("Tables", "the waiting moves were not kept on this device", it) }
        }
    }

    private fun save() {
        val f = cacheFile ?: return
        // The snapshot is taken now, before the launch. Without a scope nothing is written.
        val snapshot = _items.value.values.map { it.json }
        scope?.launch {
            runCatching { f.writeReplacing(JsonArray(snapshot).toString()) }
                .onFailure { AppLog.w("Tables", "the tables were not kept on this device", it) }
        }
    }

    companion object {
        /** Moves that may wait on this device and be sent later. */
        val QUEUEABLE = setOf("act", "say", "resign", "leave", "back", "look")

        /**
         * "kind" is always set. Flags are written only when true, and null strings are left out.
         */
        fun seat(kind: String, host: Boolean = false, pending: Boolean = false,
                 assistant: String? = null, name: String? = null, agent: String? = null,
                 look: JsonElement? = null): JsonObject = JsonObject(buildMap<String, JsonElement> {
            put("kind", JsonPrimitive(kind))
            if (host) put("host", JsonPrimitive(true))
            if (pending) put("pending", JsonPrimitive(true))
            if (assistant != null) put("assistant", JsonPrimitive(assistant))
            if (name != null) put("name", JsonPrimitive(name))
            if (agent != null) put("agent", JsonPrimitive(agent))
            if (look != null) put("look", look)
        })

        /**
         * Null values are skipped. List items and unknown types are stored as their toString text.
         */
        fun body(op: String, vararg fields: Pair<String, Any?>): JsonObject = JsonObject(buildMap<String, JsonElement> {
            put("op", JsonPrimitive(op))
            for ((k, v) in fields) when (v) {
                null -> Unit
                is JsonElement -> put(k, v)
                is String -> put(k, JsonPrimitive(v))
                is Number -> put(k, JsonPrimitive(v))
                is Boolean -> put(k, JsonPrimitive(v))
                is List<*> -> put(k, JsonArray(v.map { JsonPrimitive(it.toString()) }))
                else -> put(k, JsonPrimitive(v.toString()))
            }
        })
    }
}
