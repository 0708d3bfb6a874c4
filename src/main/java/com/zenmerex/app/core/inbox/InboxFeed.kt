package com.zenmerex.app.core.inbox

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.net.HttpException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The inbox feed.
 *
 * The items are kept on this device and, when a [Remote] is given, synced with the relay:
 * new items, legacy imports and changes of state wait in queues until [flush] delivers them.
 */
class InboxFeed(
    json: String? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val remote: Remote? = null,
    private val seal: (JsonObject) -> String? = { null },
    private val open: (String) -> JsonElement? = { null },
) {


    /** The relay side of the feed. A null answer means the relay is not available. */
    interface Remote {
        /** A page of the feed before the cursor [before]. */
        suspend fun page(before: String?, limit: Int): Page?

        /** Stores the items; [importOnce] marks a one-time import of legacy items. */
        suspend fun add(items: List<JsonObject>, importOnce: Boolean): Added?

        /** Applies read, resolution and snooze changes by key and returns the current records. */
        suspend fun change(changes: List<JsonObject>): List<JsonObject>?
    }

    // A null nextCursor means there is no older page.
    data class Page(val items: List<JsonObject>, val nextCursor: String?)

    /** [skipped]: the relay did not take an import made with `importOnce`. */
    data class Added(val items: List<JsonObject>, val skipped: Boolean)

    // The names are written to the relay (kind) and read back by name. Renaming a constant makes
    // older records fall back to Info.
    enum class Kind { Request, PeerHold, Issue, Done, Reply, Person, Info, Channel }

    /**
     * One card of the feed.
     *
     * `local` items stay on this device and are never sent to the relay.
     */
    @Serializable
    data class Item(
        val id: String,
        val kind: Kind,
        val sessionId: String,
        val title: String,
        val text: String,
        val at: Long,
        val from: String? = null,
        val machine: String? = null,
        val silent: Boolean = false,
        val requestId: String? = null,
        val resolved: Boolean = false,
        val outcome: String? = null,
        val resolvedAt: Long? = null,
        val target: String? = null,
        val readAt: Long? = null,
        val snoozedUntil: Long? = null,
        val local: Boolean = false,
    )

    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items

    /** Whether the relay is in sync: true, false (off) or null (not tried yet). */
    private val _synced = MutableStateFlow<Boolean?>(null)
    val synced: StateFlow<Boolean?> = _synced

    /** Whether older items can be loaded with [loadOlder]. */
    private val _hasOlder = MutableStateFlow(false)
    val hasOlder: StateFlow<Boolean> = _hasOlder

    /** Cursor of the next older page. */
    private var older: String? = null

    /** Whether the first page has been read. */
    private var paged = false

    /** Bumped on every change of the items or of the pending queues. */
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version

    /** Called when changes wait to be sent to the relay. */
    @Volatile
    var onPending: () -> Unit = {}

    /** Items not yet sent to the relay. */
    private val adds = LinkedHashSet<String>()

    /** Legacy items not yet imported into the relay. */
    private val imports = LinkedHashSet<String>()

    /** State changes not yet sent to the relay. */
    private val changes = LinkedHashMap<String, Change>()

    /** Whether [importLegacy] has run. */
    private var legacyDone = false

    /** How many items are kept; grows with [loadOlder]. */
    private var limit = MAX

    /** Serializes [flush]. */
    private val sync = Mutex()

    /** The saved state of the feed. */
    @Serializable
    private data class Saved(
        val v: Int = 2,
        val items: List<Item> = emptyList(),
        val adds: List<String> = emptyList(),
        val imports: List<String> = emptyList(),
        val changes: Map<String, Change> = emptyMap(),
        val legacyDone: Boolean = false,
    )

    /** A change of an item's state that waits for the relay; `resolved` holds the relay code of the outcome. */
    @Serializable
    private data class Change(
        val read: Boolean = false,
        val resolved: String? = null,
        val snoozedUntil: Long? = null,
    )

    init {
        restore(json)
    }

    /** Reads the saved state; a plain array of items is accepted as well. */
    private fun parse(json: String?): Saved? {
        // Null, blank or unreadable input leaves the feed empty.
        if (json.isNullOrBlank()) return null
        val el = runCatching { hJson.parseToJsonElement(json) }.getOrNull() ?: return null
        // A plain array restores items with empty queues and legacyDone false.
        return if (el is JsonArray) {
            Saved(items = runCatching { hJson.decodeFromJsonElement(ListSerializer(Item.serializer()), el) }
                .getOrNull() ?: return null)
        } else {
            runCatching { hJson.decodeFromJsonElement(Saved.serializer(), el) }.getOrNull()
        }
    }

    private fun restore(json: String?) {
        val s = parse(json) ?: return
        // On restore the items are sorted but not trimmed to the limit.
        _items.value = ordered(s.items)
        adds.addAll(s.adds)
        imports.addAll(s.imports)
        changes.putAll(s.changes)
        legacyDone = s.legacyDone
    }

    // Only the newest MAX items are saved, even after loadOlder raised the limit.
    fun toJson(): String = synchronized(this) {
        hJson.encodeToString(
            Saved.serializer(),
            Saved(
                items = kept(_items.value, MAX),
                adds = adds.toList(),
                imports = imports.toList(),
                changes = changes.toMap(),
                legacyDone = legacyDone,
            )
        )
    }

    /** Newest items first. */
    private fun ordered(list: List<Item>): List<Item> = list.sortedByDescending { it.at }

    /** Whether something for the item waits for the relay. */
    private fun waits(id: String): Boolean =
        id in adds || id in imports || id in changes

    // This keeps the first count items, which are the newest only if the list is already ordered.
    private fun kept(list: List<Item>, count: Int): List<Item> = list.take(count)

    /**
     * Applies [block] to the items, keeps them ordered and within [limit],
     * drops the pending work of items that fell out and bumps the version on a change.
     */
    private fun update(block: (List<Item>) -> List<Item>) = synchronized(this) {
        val before = _items.value
        // Sorting before trimming makes the oldest items fall out when the limit is exceeded.
        val next = kept(ordered(block(before)), limit)
        val known = next.mapTo(HashSet()) { it.id }
        // `or` is not short-circuiting, so all three queues are trimmed even when an earlier one
        // already changed.
        val trimmed = adds.retainAll(known) or imports.retainAll(known) or changes.keys.retainAll(known)
        // The version is bumped only when the list or a queue really changed.
        if (next != before || trimmed) {
            _items.value = next
            _version.value++
        }
    }

    /** Bumps the version when only the pending queues changed. */
    private fun changed() { _version.value++ }

    /** Adds an item unless one with the same id is there; the text is cut to [TEXT_MAX]. */
    fun add(added: Item) {
        // The cut counts UTF-16 chars, so the text may end in half of a surrogate pair.
        val record = if (added.text.length > TEXT_MAX) added.copy(text = added.text.take(TEXT_MAX)) else added
        var fresh = false
        update { list ->
            if (list.any { it.id == record.id }) list else { fresh = true; list + record }
        }
        // Local items and the relay's own channel items are not sent.
        if (fresh && remote != null && !record.local && record.kind != Kind.Channel) {
            // The id is queued after update, so flush can already find the item by id.
            synchronized(this) { adds += record.id }
            changed(); onPending()
        }
    }

    /** Records a pending change for the touched items that are not local. */
    private fun mark(touched: List<Item>, change: (Change) -> Change) {
        if (remote == null) return
        val targets = touched.filterNot { it.local }
        if (targets.isEmpty()) return
        synchronized(this) {
            // The new change is folded into any pending change for the same id, so a read and a
            // snooze on one item travel together.
            for (item in targets) changes[item.id] = change(changes[item.id] ?: Change())
        }
        changed()
        onPending()
    }

    /** Marks the request as resolved with [outcome]; a precise outcome replaces an earlier [ANSWERED]. */
    fun resolve(sessionId: String, requestId: String, outcome: String = ANSWERED) {
        val touched = mutableListOf<Item>()
        update { list ->
            list.map { i ->
                if (i.sessionId == sessionId && i.requestId == requestId) {
                    if (!i.resolved) {
                        i.copy(resolved = true, outcome = outcome, resolvedAt = now()).also { touched += it }
                    } else if (i.outcome == ANSWERED && outcome != ANSWERED) {
                        i.copy(outcome = outcome).also { touched += it }
                    } else i
                } else i
            }
        }
        // A generic answer does not override a resolution that already waits.
        mark(touched) { c ->
            if (c.resolved != null && outcome == ANSWERED) c
            else c.copy(resolved = codeOf(outcome, touched.first().kind))
        }
    }

    /** Adds an informational item. */
    fun addSystem(
        id: String,
        title: String,
        text: String,
        target: String? = "settings",
        at: Long = now(),
        local: Boolean = false,
    ) = add(Item(id = id, kind = Kind.Info, sessionId = "", title = title, text = text, at = at, target = target, local = local))

    fun markRead(id: String) {
        val touched = mutableListOf<Item>()
        update { list -> list.map { if (it.id == id && it.readAt == null) it.copy(readAt = now()).also { n -> touched += n } else it } }
        mark(touched) { it.copy(read = true) }
    }

    /** Marks the items of a session read, except open requests. */
    fun markSessionRead(sessionId: String) {
        val touched = mutableListOf<Item>()
        update { list ->
            list.map {
                if (it.sessionId == sessionId && it.readAt == null && !isOpen(it)) it.copy(readAt = now()).also { n -> touched += n } else it
            }
        }
        mark(touched) { it.copy(read = true) }
    }

    fun snooze(id: String, forMs: Long) {
        val until = now() + forMs
        val touched = mutableListOf<Item>()
        update { list -> list.map { if (it.id == id) it.copy(snoozedUntil = until).also { n -> touched += n } else it } }
        mark(touched) { it.copy(snoozedUntil = until) }
    }

    fun clear() = update { emptyList() }

    /** An open request: it has a request id and is not resolved yet. */
    private fun isOpen(item: Item) = item.requestId != null && !item.resolved

    /** The open requests. */
    fun open(): List<Item> = _items.value.filter(::isOpen)

    /** Unread items that are neither open, snoozed nor channel items. */
    fun unread(): List<Item> =
        _items.value.filter { it.readAt == null && !isOpen(it) && (it.snoozedUntil ?: 0L) <= now() && it.kind != Kind.Channel }

    /** Reads the first page from the relay, drops remote items it no longer has and sends the pending changes. */
    suspend fun load() {
        val r = remote ?: return
        // Exceptions keep the synced state as it was. Only a null page marks the relay off.
        val page = try {
            r.page(null, PAGE)
        } catch (e: Exception) {
            AppLog.w(TAG, "the feed was not read from the relay", e)
            return
        }
        if (page == null) {
            off()
            return
        }
        _synced.value = true
        val got = page.items.mapNotNull(::read)
        val keys = got.map { it.id }.toSet()
        // Items older than the page are only dropped when the page is the whole feed.
        val floor = if (page.nextCursor == null) Long.MIN_VALUE else got.minOfOrNull { it.at } ?: Long.MIN_VALUE
        // An item survives when it is local, on the page, still waits in a queue, or is older than
        // the page. Anything else was removed on the relay.
        update { list -> list.filter { it.local || it.id in keys || waits(it.id) || it.at < floor } }
        merge(got)
        synchronized(this) {
            // Only the first load sets the cursor. A later reload does not reset the progress of
            // loadOlder.
            if (!paged) {
                older = page.nextCursor
                paged = true
            }
        }
        _hasOlder.value = older != null
        flush()
    }

    /** Reads the next older page. */
    suspend fun loadOlder() {
        val r = remote ?: return
        val cursor = older ?: return
        val page = try {
            r.page(cursor, PAGE)
        } catch (e: Exception) {
            AppLog.w(TAG, "older items were not read", e)
            return
        }
        if (page == null) {
            off()
            return
        }
        // The limit grows before merging, so update does not trim the page just loaded. Example:
        // 300 kept plus a page of 100 gives a limit of 400. toJson still saves only MAX.
        synchronized(this) { limit = maxOf(limit, _items.value.size + page.items.size) }
        merge(page.items.mapNotNull(::read))
        older = page.nextCursor
        _hasOlder.value = older != null
    }

    /** Applies items and removals pushed by the relay. */
    fun applyRemote(items: List<JsonObject>, removed: List<String>) {
        merge(items.mapNotNull(::read))
        if (removed.isNotEmpty()) {
            val gone = removed.toSet()
            synchronized(this) {
                adds.removeAll(gone)
                changes.keys.removeAll(gone)
            }
            update { list -> list.filterNot { it.id in gone } }
        }
    }

    /** Imports the items of an old saved feed for the given sessions, once. */
    fun importLegacy(json: String?, sessionIds: Set<String>) {
        if (remote == null) return
        val imported = synchronized(this) {
            // legacyDone is set before parsing, so an unreadable or empty legacy feed still counts
            // as done and is never parsed again.
            if (legacyDone) return
            legacyDone = true
            val saved = parse(json)?.items.orEmpty()
                .filter { it.sessionId in sessionIds && !it.local && _items.value.none { mine -> mine.id == it.id } }
            imports += saved.map { it.id }
            saved
        }
        // If the feed is full, update may trim some imported items, and their ids leave the
        // imports queue with them.
        update { it + imported }
        changed(); onPending()
    }

    /**
     * Sends the legacy imports, the new items and the state changes to the relay.
     *
     * A batch the relay refuses with 400 is dropped; when the relay is off or fails otherwise,
     * the queues stay for a later call.
     */
    suspend fun flush() {
        val r = remote ?: return
        // When the relay is marked off, nothing is sent until a load succeeds and sets the flag
        // back to true.
        if (_synced.value == false) return

        val issue = synchronized(this) { legacyDone }

        // The queues are not sent until importLegacy has run, so legacy items go out before new
        // items and changes.
        if (issue) sync.withLock {
            try {
                // Legacy imports.
                val addedNow = synchronized(this) { imports.toList() }
                if (addedNow.isNotEmpty()) {
                    var dropped = false
                    val answer = try {
                        // Ids whose item is gone or cannot be sealed are left out of the request
                        // but are still cleared from the queue afterwards.
                        r.add(addedNow.mapNotNull { item(it)?.let(::wire) }, true)
                    } catch (e: HttpException) {
                        dropped = refused(addedNow, e)
                        null
                    }
                    // Null with no 400 means the relay is off. The ids stay queued for a later
                    // flush.
                    if (!dropped && answer == null) {
                        off()
                        return
                    }
                    // This also runs after a 400, so a refused import is not retried.
                    synchronized(this) { imports -= addedNow.toSet() }
                    changed()
                    // When the relay skipped the import, imported copies are dropped unless they
                    // still wait in another queue. Otherwise they would stay only on this device.
                    if (answer?.skipped == true) update { list -> list.filterNot { it.id in addedNow && !waits(it.id) } }
                    else if (answer != null) merge(answer.items.mapNotNull(::read))
                }

                // New items.
                while (true) {
                    val batch = synchronized(this) { adds.take(BATCH) }
                    if (batch.isEmpty()) break
                    val wires = batch.mapNotNull { item(it)?.let(::wire) }
                    if (wires.isNotEmpty()) {
                        var dropped = false
                        val answer = try {
                            r.add(wires, false)
                        } catch (e: HttpException) {
                            dropped = refused(batch, e)
                            null
                        }
                        if (!dropped) {
                            if (answer == null) {
                                off()
                                return
                            }
                            merge(answer.items.mapNotNull(::read))
                        }
                    }
                    // The batch is removed even when no wire record was built, because its items
                    // are gone or could not be sealed. Without this, take(BATCH) would return the
                    // same ids forever.
                    synchronized(this) { adds.removeAll(batch.toSet()) }
                    changed()
                }

                // State changes.
                while (true) {
                    // Changes go out in the order they were first queued.
                    val batch = synchronized(this) { changes.entries.take(BATCH).map { it.key to it.value } }
                    if (batch.isEmpty()) break
                    var dropped = false
                    val current = try {
                        r.change(batch.map { (key, change) -> changeWire(key, change) })
                    } catch (e: HttpException) {
                        dropped = refused(batch.map { it.first }, e)
                        null
                    }
                    if (!dropped && current == null) {
                        off()
                        return
                    }
                    // A change replaced while it was being sent stays in the queue.
                    synchronized(this) {
                        // A change is only removed if it still equals what was sent. A newer mark
                        // made during the request stays queued.
                        for ((key, change) in batch) if (changes[key] == change) changes.remove(key)
                    }
                    changed()
                    if (current != null) merge(current.mapNotNull(::read))
                }
                _synced.value = true
            } catch (e: Exception) {
                // Cancellation must still propagate. Without this line the broad catch would
                // swallow it.
                if (e is CancellationException) throw e
                AppLog.w(TAG, "the relay is not there: the feed's changes wait", e)
            }
        }
    }

    /** Drops a batch the relay refused with 400; any other error is thrown again. */
    private fun refused(keys: List<String>, e: HttpException): Boolean {
        // Any code but 400 is thrown again and caught by the outer handler in flush, so every
        // queue keeps its entries.
        if (e.code != 400) throw e
        AppLog.w(TAG, "the relay refused ${keys.size} of the feed's changes (${keys.take(3)}); they are dropped", e)
        return true
    }

    /** Marks the relay as off. */
    private fun off() { _synced.value = false }

    /** The item with the id, or null. */
    private fun item(id: String): Item? = _items.value.firstOrNull { it.id == id }

    /** Puts items from the relay into the feed, with the pending changes applied on top. */
    private fun merge(items: List<Item>) {
        if (items.isEmpty()) return
        update { list ->
            val byId = LinkedHashMap<String, Item>()
            list.forEach { byId[it.id] = it }
            // A relay copy replaces the local copy with the same id. The order here does not
            // matter because update sorts again.
            items.forEach { byId[it.id] = withPending(it) }
            byId.values.toList()
        }
    }

    /** Applies the change that waits for the item, so a relay copy does not undo it. */
    private fun withPending(item: Item): Item {
        // A relay copy that arrives before its change is sent keeps the local read, resolution and
        // snooze.
        val change = synchronized(this) { changes[item.id] } ?: return item
        var i = item
        // readAt and resolvedAt come from now(), not from the time of the original mark.
        if (change.read && i.readAt == null) i = i.copy(readAt = now())
        change.resolved?.let { code ->
            val outcome = outcomeOf(code)
            if (!i.resolved) i = i.copy(resolved = true, outcome = outcome, resolvedAt = now())
            else if (i.outcome == ANSWERED && outcome != ANSWERED) i = i.copy(outcome = outcome)
        }
        change.snoozedUntil?.let { i = i.copy(snoozedUntil = it) }
        return i
    }

    /** The relay record of an item with its content sealed, or null if it cannot be sealed. */
    private fun wire(i: Item): JsonObject? {
        // A null from seal means the item is not sent.
        val content = seal(JsonObject(buildMap {
            put("v", JsonPrimitive(1))
            put("kind", JsonPrimitive(i.kind.name))
            put("sessionId", JsonPrimitive(i.sessionId))
            put("title", JsonPrimitive(i.title))
            put("text", JsonPrimitive(i.text))
            i.from?.let { put("from", JsonPrimitive(it)) }
            i.machine?.let { put("machine", JsonPrimitive(it)) }
            if (i.silent) put("silent", JsonPrimitive(true))
            i.requestId?.let { put("requestId", JsonPrimitive(it)) }
            i.target?.let { put("target", JsonPrimitive(it)) }
        })) ?: return null
        return JsonObject(buildMap {
            put("key", JsonPrimitive(i.id))
            put("body", JsonObject(mapOf("t" to JsonPrimitive("encrypted"), "c" to JsonPrimitive(content))))
            put("at", JsonPrimitive(i.at))
            i.readAt?.let { put("readAt", JsonPrimitive(it)) }
            if (i.resolved) put("resolved", JsonObject(buildMap {
                // The kind chooses between "rejected" and "denied" for the same outcome.
                put("outcome", JsonPrimitive(codeOf(i.outcome, i.kind)))
                i.resolvedAt?.let { put("at", JsonPrimitive(it)) }
            }))
            i.snoozedUntil?.let { put("snoozedUntil", JsonPrimitive(it)) }
        })
    }

    /** The relay record of a pending change. */
    private fun changeWire(key: String, change: Change): JsonObject = JsonObject(buildMap {
        put("key", JsonPrimitive(key))
        if (change.read) put("read", JsonPrimitive(true))
        change.resolved?.let { put("resolved", JsonObject(mapOf("outcome" to JsonPrimitive(it)))) }
        change.snoozedUntil?.let { put("snoozedUntil", JsonPrimitive(it)) }
    })

    /** An item from a relay record, or null if the record cannot be read. */
    private fun read(o: JsonObject): Item? {
        val key = o["key"].getStr() ?: return null
        val at = o["at"].getLong() ?: return null
        val body = o["body"].getObj() ?: return null
        val base = when (body["t"].getStr()) {
            "encrypted" -> {
                // A body that open cannot turn into an object skips the item instead of showing
                // empty text.
                val s = body["c"].getStr()?.let { open(it) }?.getObj()
                if (s == null) {
                    // Only the key is logged, never the content.
                    AppLog.w(TAG, "an item of the feed could not be opened: $key")
                    return null
                }
                Item(
                    id = key,
                    kind = Kind.entries.firstOrNull { it.name == s["kind"].getStr() } ?: Kind.Info,
                    sessionId = s["sessionId"].getStr() ?: "",
                    title = s["title"].getStr() ?: "",
                    text = s["text"].getStr() ?: "",
                    at = at,
                    from = s["from"].getStr(),
                    machine = s["machine"].getStr(),
                    silent = s["silent"].getBool() == true,
                    requestId = s["requestId"].getStr(),
                    target = s["target"].getStr(),
                )
            }
            // The relay's own channel items come unsealed.
            "plain" -> {
                val v = body["v"].getObj() ?: return null
                // Unsealed records are accepted only with this source. Any other plain record is
                // skipped.
                if (v["source"].getStr() != "zenmerex") return null
                Item(
                    id = key,
                    kind = Kind.Channel,
                    sessionId = "",
                    title = v["title"].getStr() ?: "",
                    text = v["text"].getStr() ?: "",
                    at = at,
                    from = "ZenmeRex",
                    target = v["link"].getStr(),
                )
            }
            else -> return null
        }
        // The resolved flag is taken from the presence of resolvedAt, not from outcome.
        val resolvedAt = o["resolvedAt"].getLong()
        return base.copy(
            resolved = resolvedAt != null,
            outcome = o["outcome"].getStr()?.let(::outcomeOf),
            resolvedAt = resolvedAt,
            readAt = o["readAt"].getLong(),
            snoozedUntil = o["snoozedUntil"].getLong(),
        )
    }

    // outcomeOf maps both "rejected" and "denied" to one outcome. codeOf rebuilds the code from
    // the kind: PeerHold gives "rejected". Any unknown code or outcome becomes "answered" or
    // ANSWERED.
    companion object {
        /** Items kept in the saved state. */
        const val MAX = 300

        /** Items sent to the relay per request. */
        private const val BATCH = 200

        /** Items asked for per page. */
        const val PAGE = 100

        /** The longest text kept for an added item. */
        const val TEXT_MAX = 600

        /** The default outcome of a resolved request. */
        const val ANSWERED = "Отвечено"
        private const val TAG = "InboxFeed"

        /** The relay code of an outcome. */
        private fun codeOf(outcome: String?, kind: Kind): String = when (outcome) {
            "Разрешено" -> "allowed"
            "Отклонено" -> if (kind == Kind.PeerHold) "rejected" else "denied"
            "Принято" -> "accepted"
            else -> "answered"
        }

        /** The outcome for a relay code. */
        private fun outcomeOf(code: String): String = when (code) {
            "allowed" -> "Разрешено"
            "rejected", "denied" -> "Отклонено"
            "accepted" -> "Принято"
            else -> ANSWERED
        }
    }
}
