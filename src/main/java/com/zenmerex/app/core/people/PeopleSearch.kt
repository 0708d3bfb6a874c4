package com.zenmerex.app.core.people

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.search.MessageIndex
import com.zenmerex.app.core.search.SearchWords
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Local full-text search over people chats.
 *
 * Messages are stored per chat in blocks under `"<chat>.b<block>"`, and the seq
 * ranges already walked are stored as a cover under `"<chat>.cover"`. Messages
 * that arrive before the index is loaded are kept in a journal of their own.
 */
class PeopleSearch(
    private val scope: CoroutineScope,
    private val store: Store?,
    private val source: Source,
) {
    /** What the index needs from the rest of the app. */
    interface Source {
        /** The listed chats. */
        fun chats(): List<SessionInfo>

        /** The cached session of [id], or null when it is not known. */
        fun session(id: String): SessionInfo?

        /** The chat list is known, so a chat missing from it is gone. */
        fun chatsKnown(): Boolean

        /** The signed-in user's id, for marking own messages. */
        fun myId(): String?

        /** `chat -> seq` at or below which messages are neither indexed nor searched. */
        fun floors(): Map<String, Long>

        /** The message is held gone; searches skip it. */
        fun gone(chat: String, id: String, localId: String?): Boolean

        /** The message is confirmed deleted; it leaves the index. */
        fun confirmedGone(chat: String, id: String, localId: String?): Boolean

        /** Which of [s]'s rows may be indexed as documents. */
        fun trusted(s: SessionInfo): (RawMessage) -> Boolean

        /** A page of [chat] with seqs below [beforeSeq], at most [limit] rows. */
        suspend fun page(chat: String, beforeSeq: Long, limit: Int): Page
    }

    /** Key-value storage for blocks, covers and the journal. */
    interface Store {
        fun keys(): List<String>

        fun read(key: String): JsonElement?

        fun write(key: String, value: JsonElement)

        fun delete(key: String)
    }

    /** One fetched page of a chat. */
    class Page(val rows: List<RawMessage>, val hasMore: Boolean)

    /**
     * Guards the index, covers, pending, dirty, forgotten, early and the state flags.
     */
    private val lock = Any()

    /** Serialises every store access, kept separate from [lock]. */
    private val storeLock = Any()
    private val index = MessageIndex()

    /** Walked seq ranges per chat, persisted as `.cover` entries. */
    private val covers = HashMap<String, MutableList<LongRange>>()
    private val pending = ArrayDeque<Pair<String, RawMessage>>()
    private var working = false

    /** Blocks touched since the last save, per chat. */
    private val dirty = HashMap<String, MutableSet<Long>>()
    private var saving = false

    /** Per chat, the seq at or below which nothing may enter the index again. */
    private val forgotten = HashMap<String, Long>()

    /** [ensureLoaded] has finished. */
    @Volatile
    private var loaded = false

    /** A load has been started by [prepare]. */
    private var loading = false

    /** Serialises [ensureLoaded]. */
    private val loadLock = Mutex()

    /** Serialises [deepen]. */
    private val deepenLock = Mutex()

    /**
     * Messages that arrived before the index was loaded, keyed `chat\u0000id`.
     * A null doc records a removal. Persisted as the journal (see [saveJournal])
     * and merged into the index by [ensureLoaded].
     */
    private val early = LinkedHashMap<String, Pair<Long, MessageIndex.Doc?>>()

    /** [early] has changed since it was last written. */
    private var journalDirty = false

    /** A journal may exist on disk and has not been deleted yet. */
    private var journalKept = false

    /** The on-disk journal has already been merged into [early]. */
    private var journalRead = false

    private val _version = MutableStateFlow(0L)

    /** Bumped whenever results can change. */
    val version: StateFlow<Long> = _version

    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress

    /** A request to open a chat at a hit's message, consumed with [taken]. */
    val jump = MutableStateFlow<Jump?>(null)

    private companion object {
        const val TAG = "PeopleSearch"

        /** Rows asked of the server per page. */
        const val PAGE = 300

        /** Chats walked concurrently by [deepen]. */
        const val PARALLEL = 3

        /** Rows parked for indexing; the oldest is dropped beyond this. */
        const val MAX_PENDING = 4000

        /** Entries kept in [early]; the oldest is dropped beyond this. */
        const val EARLY_MAX = 20_000

        /** Store key of the journal, see [early]. */
        const val JOURNAL = "~journal"

        /** Seqs per stored block. */
        const val BLOCK = 2048L

        const val BLOCK_MARK = ".b"
        const val COVER = ".cover"

        /** Debounce before a save. */
        const val SAVE_DELAY_MS = 2_000L
    }

    /** One matched message. */
    data class Hit(
        val chat: String,
        val id: String,
        val localId: String?,
        val seq: Long,
        val at: Long,
        val fromId: String?,
        val fromName: String?,
        /** Sent by the signed-in user. */
        val mine: Boolean,
        val snippet: SearchWords.Snippet,
    )

    class Result(val hits: List<Hit>, val more: Boolean)

    /** State of a running [deepen]. */
    data class Progress(
        val running: Boolean = false,
        val chats: Int = 0,
        val done: Int = 0,
        /** Set when a chat could not be fetched. */
        val failed: String? = null,
    )

    /** The chat to open and the message in it. */
    data class Jump(val chat: String, val id: String, val localId: String?, val seq: Long)

    fun open(hit: Hit) {
        jump.value = Jump(hit.chat, hit.id, hit.localId, hit.seq)
    }

    fun taken(j: Jump) {
        // The jump is cleared only if it is still j, so a newer jump from open is kept.
        jump.compareAndSet(j, null)
    }

    /** Documents held in the index. */
    val size: Int
        get() = synchronized(lock) { index.size }

    /** A message arrived; park it and start a drainer if none runs. */
    fun offer(chat: String, row: RawMessage) {
        // Rows without a body are never parked.
        if (row.body == null) return
        synchronized(lock) {
            // A forgotten message never enters the index.
            if (isForgotten(chat, row.seq)) return
            // When full, the oldest parked row is dropped to make room.
            if (pending.size >= MAX_PENDING) pending.removeFirst()
            pending.addLast(chat to row)
            // Only one drainer runs. It keeps draining until the queue is empty.
            if (working) return
            working = true
        }
        scope.launch(Dispatchers.Default) { work() }
    }

    /** Starts loading the index in the background, once. */
    fun prepare() {
        synchronized(lock) {
            if (loaded || loading) return
            loading = true
        }
        scope.launch(Dispatchers.Default) { runCatching { ensureLoaded() } }
    }

    private suspend fun work() {
        // On failure [working] is cleared, otherwise no drainer would start again.
        try {
            while (true) {
                val batch = synchronized(lock) {
                    if (pending.isEmpty()) {
                        working = false
                        return
                    }
                    // The whole queue is taken under the lock, and indexing happens after the lock
                    // is released.
                    val copy = ArrayList(pending)
                    pending.clear()
                    copy
                }
                if (take(batch.groupBy({ it.first }, { it.second }))) {
                    bump()
                    scheduleSave()
                }
            }
        } catch (e: Throwable) {
            synchronized(lock) { working = false }
            // working is cleared first, so a later offer starts a new drainer.
            if (e is CancellationException) throw e
            AppLog.w(TAG, "indexing failed", e)
        }
    }

    /**
     * Index rows per chat. Rows of unlisted chats and rows at or below a chat's
     * floor are skipped. Untrusted rows are applied as removals. Before the
     * index is loaded everything goes to [early] instead.
     */
    private fun take(rows: Map<String, List<RawMessage>>): Boolean {
        readJournalOnce()
        val me = source.myId()
        val known = source.chats().associateBy { it.id }
        val floors = source.floors()
        var changed = false
        for ((chat, inbox) in rows) {
            // Rows of chats that are not listed are skipped.
            val chatInfo = known[chat] ?: continue
            val floor = floors[chat] ?: 0L
            val trusted = source.trusted(chatInfo)
            // Decode off the lock, then apply under it.
            val msgs = inbox.filter { it.seq > floor }.mapNotNull { raw ->
                val m = People.messages(listOf(raw), me).firstOrNull() ?: return@mapNotNull null
                // A null doc is applied as a removal. That also covers a trusted row with no text.
                m to (if (trusted(raw)) docOf(chat, m) else null)
            }
            synchronized(lock) {
                // Checked again under the lock because forget may have run while the rows were
                // being decoded.
                val kept = msgs.filter { (m, _) -> !isForgotten(chat, m.seq) }
                if (kept.isEmpty()) return@synchronized
                if (!loaded) {
                    // Re-inserted so the newest entry moves to the end.
                    for ((m, d) in kept) {
                        // The key is the chat and the id separated by NUL. forget and drop match
                        // on that prefix.
                        val key = chat + "\u0000" + m.id
                        early.remove(key)
                        early[key] = m.seq to d
                    }
                    // Beyond EARLY_MAX the oldest entries are dropped, and they are lost.
                    while (early.size > EARLY_MAX) early.remove(early.keys.first())
                    journalDirty = true
                    changed = true
                } else {
                    // An empty cover entry is enough for save to write this chat. Save skips chats
                    // that are missing from covers.
                    covers.getOrPut(chat) { ArrayList() }
                    for ((m, d) in kept) {
                        val old = index.get(chat, m.id)
                        val did = if (d != null) index.put(d) else index.remove(chat, m.id)
                        if (did) {
                            changed = true
                            // The block of the old seq is rewritten too, because a changed seq can
                            // move the doc into another block.
                            if (old != null) markDirty(chat, old.seq)
                            markDirty(chat, m.seq)
                        }
                    }
                }
            }
        }
        return changed
    }

    /** Indexable representation: the caption, or else the names of plain files. */
    private fun docOf(chat: String, m: People.Message): MessageIndex.Doc? {
        // A blank caption falls back to plain file names. Example: files a.pdf and b.txt give
        // "a.pdf, b.txt".
        val text = m.caption.ifBlank {
            m.files.filter { !it.isImage && !it.isVoice && !it.isVideo }
                .joinToString(", ") { it.name }
        }.trim()
        if (text.isEmpty()) return null
        return MessageIndex.Doc(
            group = chat, key = m.id, alias = m.localId, seq = m.seq, at = m.at,
            author = m.fromId, authorName = m.fromName, text = text,
        )
    }

    /** Marks the block holding [seq] for the next save. */
    private fun markDirty(chat: String, seq: Long) {
        // Example: seq 5000 is in block 5000 / 2048 = 2, which is stored as "<chat>.b2".
        dirty.getOrPut(chat) { HashSet() }.add(seq / BLOCK)
    }

    /** [seq] is at or below the chat's forgotten boundary. */
    private fun isForgotten(chat: String, seq: Long): Boolean =
        forgotten[chat]?.let { seq <= it } ?: false

    /** Merge the on-disk journal into [early], once, while the index is not loaded. */
    private fun readJournalOnce() {
        val st = store ?: return
        // A cheap check before taking storeLock. Both flags are checked again below, because a
        // load may finish while the journal is read.
        val go = synchronized(lock) { !loaded && !journalRead }
        if (!go) return
        synchronized(storeLock) {
            val on = readJournal(st)
            val floors = source.floors()
            synchronized(lock) {
                if (loaded || journalRead) return
                journalRead = true
                // Marked as read even when there is no journal, so the store is not asked again.
                if (on == null) return
                journalKept = true
                // Entries already in [early] are newer than the journal, so they go last.
                val after = LinkedHashMap(early)
                early.clear()
                for ((doc, key) in on) {
                    val (chat, id) = key
                    if (doc != null) {
                        if (isForgotten(chat, doc.seq)) continue
                        // Only documents are filtered by floor. Removals are always kept.
                        if (doc.seq <= (floors[chat] ?: 0L)) continue
                    }
                    // A removal is stored with seq 0.
                    early["$chat\u0000$id"] = (doc?.seq ?: 0L) to doc
                }
                for ((k, v) in after) {
                    early.remove(k)
                    early[k] = v
                }
                while (early.size > EARLY_MAX) early.remove(early.keys.first())
                journalDirty = true
            }
        }
    }

    /** The journal's entries, or null when there is none to read. */
    private fun readJournal(st: Store): List<Pair<MessageIndex.Doc?, Pair<String, String>>>? {
        // A journal that cannot be read counts as no journal.
        val j = runCatching { st.read(JOURNAL) }.getOrNull() ?: return null
        return (j["m"].arr ?: emptyList()).mapNotNull {
            val chat = it[0].str ?: return@mapNotNull null
            val id = it[1].str ?: return@mapNotNull null
            // No doc means the entry records a removal.
            val doc = it[2].takeIf { d -> d is JsonArray }?.let { d -> docFromJson(chat, d) }
            doc to (chat to id)
        }
    }

    private fun bump() {
        _version.update { it + 1 }
    }

    /** Persist after [SAVE_DELAY_MS]. */
    private fun scheduleSave() {
        synchronized(lock) {
            // Only one save is pending at a time. Without a store nothing is saved.
            if (saving || store == null) return
            saving = true
        }
        scope.launch(Dispatchers.Default) {
            delay(SAVE_DELAY_MS)
            // Cleared before saving, so a change made during the save schedules another save.
            synchronized(lock) { saving = false }
            save()
        }
    }

    /**
     * Load blocks, covers and the journal from the store into the index, once.
     * Blocks of chats without a cover are deleted; stored rows that are
     * confirmed gone or at or below the chat's floor are dropped.
     */
    suspend fun ensureLoaded() {
        if (loaded) return
        loadLock.withLock {
            // Checked again inside the mutex, because a waiting caller may find the load already
            // done.
            if (loaded) return
            withContext(Dispatchers.Default) {
                val st = store
                val docs = ArrayList<MessageIndex.Doc>()
                val journal = ArrayList<Pair<MessageIndex.Doc?, Pair<String, String>>>()
                val coverOnDisk = HashMap<String, MutableList<LongRange>>()
                var journalSeen = false
                if (st != null) {
                    // If the keys cannot be listed, the load starts with nothing from the store.
                    val keys = runCatching { st.keys() }.getOrElse { emptyList() }
                    // Only chats with a stored cover keep their blocks.
                    val known = keys.filter { it.endsWith(COVER) }
                        .map { it.removeSuffix(COVER) }.toSet()
                    for (k in keys) {
                        // The chat is the part of the key before the first dot.
                        val chat = k.substringBefore('.')
                        if (k == JOURNAL) {
                            journalSeen = true
                            // A journal already merged into early by readJournalOnce is not read
                            // again. Those entries come back in through early below.
                            val entries = synchronized(lock) { journalRead }.let { read ->
                                if (read) null else readJournal(st)
                            }
                            entries?.let { journal += it }
                            continue
                        }
                        if (k.endsWith(COVER)) {
                            val d = runCatching { st.read(k) }.getOrNull()
                            // Pairs whose ends are not numbers are skipped.
                            coverOnDisk[chat] = d?.get("cover")?.arr?.mapNotNull {
                                val lo = it[0].long ?: return@mapNotNull null
                                val hi = it[1].long ?: return@mapNotNull null
                                lo..hi
                            }?.toMutableList() ?: ArrayList()
                            continue
                        }
                        if (chat !in known) {
                            // storeLock is taken only around the delete, because reads here do not
                            // need it.
                            synchronized(storeLock) { runCatching { st.delete(k) } }
                            continue
                        }
                        runCatching { st.read(k) }.getOrNull()?.get("m")?.arr
                            ?.mapNotNull { docFromJson(chat, it) }?.let(docs::addAll)
                    }
                }

                val floors = source.floors()
                val (deletedRows, kept) = docs.partition {
                    source.confirmedGone(it.group, it.key, it.alias) || it.seq <= (floors[it.group] ?: 0L)
                }
                // The lock order is storeLock and then lock, as in save, saveJournal and
                // readJournalOnce. Taking them the other way round could deadlock.
                synchronized(storeLock) {
                    synchronized(lock) {
                        // A chat forgotten meanwhile keeps no cover.
                        for ((chat, cover) in coverOnDisk) {
                            if (chat !in forgotten) {
                                val have = covers.getOrPut(chat) { ArrayList() }
                                have.addAll(cover)
                                normalize(have)
                            }
                        }
                        // A doc already in the index is not replaced by its stored copy.
                        for (d in kept) {
                            if (!isForgotten(d.group, d.seq) &&
                                    index.get(d.group, d.key) == null) {
                                covers.getOrPut(d.group) { ArrayList() }
                                index.put(d)
                            }
                        }
                        // Marking dirty makes the next save rewrite these blocks without the
                        // dropped rows.
                        for (d in deletedRows) markDirty(d.group, d.seq)
                        // Journal entries, then what arrived during the load.
                        val seen = journal.map { (doc, k) -> Triple(k.first, k.second, doc) } +
                            early.map { (k, v) -> Triple(k.substringBefore("\u0000"), k.substringAfter("\u0000"), v.second) }
                        for ((chat, id, doc) in seen) {
                            if (doc != null) {
                                if (isForgotten(chat, doc.seq)) continue
                                if (doc.seq <= (floors[chat] ?: 0L)) continue
                                if (source.confirmedGone(chat, doc.key, doc.alias)) continue
                            }
                            val old = index.get(chat, id)
                            covers.getOrPut(chat) { ArrayList() }
                            val changed = if (doc != null) index.put(doc) else index.remove(chat, id)
                            if (changed) {
                                // The same applies here: both the old block and the new block are
                                // marked.
                                if (old != null) markDirty(chat, old.seq)
                                doc?.let { markDirty(chat, it.seq) }
                            }
                        }
                        early.clear()
                        // The journal is deleted by a later save once its entries are in blocks.
                        journalKept = journalSeen || journalKept
                        journalDirty = false
                        // loaded is set under both locks, so take and saveJournal switch from the
                        // journal to blocks at the same moment.
                        loaded = true
                        loading = false
                    }
                }
                // This save writes the cleaned blocks. Once all blocks are written it also deletes
                // the journal.
                if (deletedRows.isNotEmpty() || journalKept) scheduleSave()
            }
        }
        bump()
    }

    private fun docFromJson(chat: String, j: JsonElement): MessageIndex.Doc? {
        // A stored doc needs a key and text. A missing seq or time becomes 0.
        val key = j[0].str ?: return null
        val text = j[6].str ?: return null
        return MessageIndex.Doc(
            group = chat, key = key, alias = j[1].str,
            seq = j[2].long ?: 0L, at = j[3].long ?: 0L,
            author = j[4].str, authorName = j[5].str, text = text,
        )
    }

    /** A doc as the array [docFromJson] reads. */
    private fun docJson(d: MessageIndex.Doc): JsonElement = JsonArray(
        listOf(
            JsonPrimitive(d.key),
            d.alias?.let { JsonPrimitive(it) } ?: JsonNull,
            JsonPrimitive(d.seq),
            JsonPrimitive(d.at),
            d.author?.let { JsonPrimitive(it) } ?: JsonNull,
            d.authorName?.let { JsonPrimitive(it) } ?: JsonNull,
            JsonPrimitive(d.text),
        )
    )

    private fun save() {
        val st = store ?: return
        // Before load, only the journal is written and blocks stay as they are on disk.
        if (saveJournal(st)) return
        val work = synchronized(lock) {
            // Taken and cleared as one step. Blocks that fail to write are added back below.
            HashMap<String, MutableSet<Long>>(dirty).also { dirty.clear() }
        }
        // A failed write keeps the journal.
        var failed = false
        for ((chat, blocks) in work) {
            // One chat per section.
            synchronized(storeLock) {
                // Snapshot under the index lock; chats without a cover are skipped.
                val cover = synchronized(lock) {
                    // Forgotten chats have no cover, so blocks still marked dirty for them are
                    // never written back.
                    if (chat !in covers) return@synchronized null
                    // The whole chat is grouped by block. Example: seqs 10 and 3000 fall into
                    // blocks 0 and 1.
                    index.docsOf(chat).groupBy { it.seq / BLOCK } to
                        covers[chat].orEmpty().toList()
                }
                if (cover != null) {
                    val (byBlock, cover2) = cover
                    val r = runCatching {
                        for (b in blocks) {
                            val docs = byBlock[b]
                            // A block with no docs left is deleted rather than written empty.
                            if (docs.isNullOrEmpty()) {
                                st.delete("$chat$BLOCK_MARK$b")
                            } else {
                                st.write("$chat$BLOCK_MARK$b", jsonOf(
                                    "v" to 1, "m" to JsonArray(docs.sortedBy { it.seq }.map(::docJson)),
                                ))
                            }
                        }
                        // The cover is written after the blocks it describes.
                        st.write("$chat$COVER", jsonOf(
                            "v" to 1,
                            "cover" to JsonArray(cover2.map { JsonArray(listOf(JsonPrimitive(it.first), JsonPrimitive(it.last))) }),
                        ))
                    }
                    if (r.isFailure) {
                        failed = true
                        AppLog.w(TAG, "index write failed", r.exceptionOrNull())
                        // Failed blocks are marked dirty again so the next save tries them.
                        synchronized(lock) { dirty.getOrPut(chat) { HashSet() }.addAll(blocks) }
                    }
                }
            }
        }
        // Everything is in blocks now, so the journal can go.
        synchronized(storeLock) {
            val drop = synchronized(lock) {
                (journalKept && !failed && dirty.isEmpty()).also { if (it) journalKept = false }
            }
            if (drop) runCatching { st.delete(JOURNAL) }
        }
    }

    /**
     * Before the index is loaded, write [early] as the journal instead of
     * blocks. Returns false once loaded, so the caller writes blocks.
     */
    private fun saveJournal(st: Store): Boolean = synchronized(storeLock) {
        if (synchronized(lock) { loaded }) return false
        val entries = synchronized(lock) {
            if (!journalDirty) return@synchronized null
            journalDirty = false
            // Set before the write, so a failed write still counts as a journal that may exist.
            journalKept = true
            early.map { (k, v) ->
                Triple(k.substringBefore("\u0000"), k.substringAfter("\u0000"), v.second)
            }
        } ?: return true
        val r = runCatching {
            // An empty journal is deleted rather than written.
            if (entries.isEmpty()) st.delete(JOURNAL)
            else st.write(JOURNAL, jsonOf(
                "v" to 1,
                "m" to JsonArray(entries.map { (chat, id, doc) ->
                    JsonArray(
                        listOf(
                            JsonPrimitive(chat),
                            JsonPrimitive(id),
                            doc?.let(::docJson) ?: JsonNull,
                        )
                    )
                }),
            ))
        }
        if (r.isFailure) {
            // Retried on the next save.
            AppLog.w(TAG, "journal write failed", r.exceptionOrNull())
            // Marked dirty again so the next save retries the journal write.
            synchronized(lock) { journalDirty = true }
        }
        true
    }

    /**
     * Drop [chat] from the index, the journal and the store, and keep
     * everything at or below [upTo] out of it from now on.
     */
    fun forget(chat: String, upTo: Long = source.session(chat)?.seq ?: Long.MAX_VALUE) {
        // Recorded before the journal is read, so the read skips these rows.
        synchronized(lock) {
            // Raised before the journal is read, so readJournalOnce skips this chat's rows. maxOf
            // means the boundary never moves down.
            forgotten[chat] = maxOf(forgotten[chat] ?: 0L, upTo)
        }
        readJournalOnce()
        val (had, parked) = synchronized(lock) {
            // Set again under the same lock that clears the chat's state, so a take running in
            // between is filtered out.
            forgotten[chat] = maxOf(forgotten[chat] ?: 0L, upTo)
            pending.removeAll { it.first == chat }
            dirty.remove(chat)
            covers.remove(chat)
            val rows = early.keys.removeAll { it.startsWith("$chat\u0000") }
            if (rows) journalDirty = true
            (index.removeGroup(chat) > 0) to (rows || journalKept)
        }
        // Blocks and cover in one pass over the keys.
        store?.let { st ->
            synchronized(storeLock) {
                runCatching {
                    st.keys().filter { it == "$chat$COVER" || it.startsWith("$chat.b") }
                        .sortedBy { it.length }.forEach(st::delete)
                }
            }
        }
        if (parked) {
            // Before load, the journal is rewritten without this chat. After load, the save writes
            // blocks.
            synchronized(lock) { if (!loaded) journalDirty = true }
            scheduleSave()
        }
        if (had) bump()
    }

    /**
     * Remove from [chat] the messages [hit] matches that are also confirmed
     * gone, from the journal entries and from the index.
     */
    fun drop(chat: String, hit: (String, String?) -> Boolean) {
        // Resolve the journal first, so a later merge cannot bring them back.
        readJournalOnce()
        val any = synchronized(lock) {
            var changed = early.entries.removeAll { (k, v) ->
                k.startsWith("$chat\u0000") && v.second
                    ?.let { d -> hit(d.key, d.alias) && source.confirmedGone(chat, d.key, d.alias) } == true
            }
            if (changed) journalDirty = true
            // dropWhere comes before `|| changed` so it always runs, even when the journal already
            // changed.
            changed = dropWhere(chat) { d -> hit(d.key, d.alias) && source.confirmedGone(chat, d.key, d.alias) } || changed
            changed
        }
        if (any) {
            bump()
            scheduleSave()
        }
    }

    /** Remove [chat]'s docs matching [which]; true when any went. Caller holds [lock]. */
    private fun dropWhere(chat: String, which: (MessageIndex.Doc) -> Boolean): Boolean {
        val gone = index.docsOf(chat).filter(which)
        gone.forEach { index.remove(chat, it.key); markDirty(chat, it.seq) }
        return gone.isNotEmpty()
    }

    /** Remove indexed docs at or below their chat's floor or confirmed gone. */
    private fun pruneDeleted() {
        val floors = source.floors()
        val any = synchronized(lock) {
            index.groups().map { c ->
                val floor = floors[c] ?: 0L
                // Without a floor, docs with seq 0 or below are dropped.
                dropWhere(c) { d -> d.seq <= floor || source.confirmedGone(c, d.key, d.alias) }
            }.any { it }
        }
        if (any) {
            bump()
            scheduleSave()
        }
    }

    /**
     * Backfill every listed chat (or only [chat]) into the index, page by page below what is
     * already covered, until no chat has an unwalked range above its floor.
     */
    suspend fun deepen(chat: String? = null) {
        deepenLock.withLock {
            withContext(Dispatchers.Default) {
                // Sets the loading flag so prepare does not start a second background load.
                prepare()
                ensureLoaded()
                purgeGone()
                pruneDeleted()
                // Chats that failed in this run; they are not tried again.
                val failed = HashMap<String, String>()
                try {
                    while (true) {
                        val chats = source.chats().filter { chat == null || it.id == chat }
                        val floors = source.floors()
                        val todo = chats.mapNotNull { s ->
                            nextBefore(s, floors[s.id] ?: 0L)?.let { s to it }
                        }
                        val (round, failure) = synchronized(failed) {
                            todo.filter { (s, _) -> s.id !in failed } to failed.values.lastOrNull()
                        }
                        _progress.value = Progress(round.isNotEmpty(), chats.size, chats.size - todo.size, failure)
                        // Stops when every chat left is either walked down to its floor or has
                        // failed.
                        if (round.isEmpty()) break
                        for (batch in round.chunked(PARALLEL)) {
                            // coroutineScope waits for the whole batch, so at most PARALLEL pages
                            // are fetched at once.
                            coroutineScope {
                                for ((s, bound) in batch) launch {
                                    try {
                                        pageInto(s, bound)
                                    } catch (ce: CancellationException) {
                                        throw ce
                                    } catch (e: Throwable) {
                                        AppLog.w(TAG, "deepen chat failed", e)
                                        // A recorded failure keeps this chat out of later rounds,
                                        // so the loop can end.
                                        synchronized(failed) { failed[s.id] = s.id }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Also when cancelled.
                    _progress.value = _progress.value.copy(running = false)
                }
            }
        }
    }

    /**
     * The exclusive upper bound of the next page to fetch for [s], skipping
     * covered ranges, or null when nothing above [floor] is left.
     */
    private fun nextBefore(s: SessionInfo, floor: Long): Long? = synchronized(lock) {
        var x = s.seq
        // Covers are kept highest range first, so one pass can step down through several of them.
        // Example: seq 1000 with covers 600..1000 and 100..599 gives x 599 and then 99.
        for (r in covers[s.id].orEmpty()) if (x <= r.last && r.first <= x) x = r.first - 1
        // Returns one above the highest unwalked seq, because the bound is exclusive. Example: x
        // 99 gives 100, so the next page asks for seqs below 100. Seq 0 is never fetched.
        if (x > floor && x >= 1) x + 1 else null
    }

    /**
     * Fetch one page of [s] below [before], index it and record the range it
     * covers: down to 0 when there is no more, else down to its lowest row.
     */
    internal suspend fun pageInto(s: SessionInfo, before: Long) {
        val page = source.page(s.id, before, PAGE)
        // Rows at or above the bound are left out here so they cannot raise lo. They are still
        // indexed below.
        val seqs = page.rows.map { it.seq }.filter { it < before }
        // With no more rows the range reaches 0, so the chat counts as fully walked. An empty page
        // that still has more covers just before - 1, so every round moves down by at least one.
        val lo = if (!page.hasMore) 0L else if (seqs.isEmpty()) before - 1 else seqs.min()
        val changed = take(mapOf(s.id to page.rows))
        synchronized(lock) {
            val c = covers.getOrPut(s.id) { ArrayList() }
            c.add(lo..(before - 1))
            normalize(c)
            // An entry, even empty, makes the next save write the cover.
            dirty.getOrPut(s.id) { HashSet() }
        }
        if (changed) bump()
        scheduleSave()
    }

    /** Merge overlapping and adjacent ranges, newest first. */
    private fun normalize(ranges: MutableList<LongRange>) {
        val merged = ranges.sortedBy { it.first }.fold(ArrayList<LongRange>()) { out, r ->
            val last = out.lastOrNull()
            // Ranges that touch are joined as well as ones that overlap. Example: 0..10 and 11..20
            // become 0..20.
            if (last != null && r.first <= last.last + 1) {
                out[out.lastIndex] = last.first..maxOf(last.last, r.last)
            } else {
                out.add(r)
            }
            out
        }
        ranges.clear()
        // Stored in descending order because nextBefore depends on the highest range coming first.
        ranges.addAll(merged.asReversed())
    }

    /** Forget chats that no longer have a session, once the chat list is known. */
    private fun purgeGone() {
        if (!source.chatsKnown()) return
        // Chats that have a cover, docs or both.
        val stale = synchronized(lock) { covers.keys + index.groups() }
        // Without a session, forget uses Long.MAX_VALUE as the boundary, so nothing of the chat
        // can come back.
        for (c in stale.filter { source.session(it) == null }) forget(c)
    }

    /** Search the index for [query], at most [limit] hits; only in [chat] when given. */
    suspend fun search(query: String, limit: Int, chat: String? = null): Result = withContext(Dispatchers.Default) {
        prepare()
        ensureLoaded()
        val terms = SearchWords.terms(query)
        if (terms.isEmpty()) return@withContext Result(emptyList(), false)
        // Hits from chats that are no longer listed are left out.
        val cached = source.chats().mapTo(HashSet()) { it.id }
        val floors = source.floors()
        val me = source.myId()
        // Only listed chats, above their floor, and not held gone.
        val found = synchronized(lock) {
            index.search(terms, limit) { d ->
                d.group in cached && (chat == null || d.group == chat) && d.seq > (floors[d.group] ?: 0L) &&
                    !source.gone(d.group, d.key, d.alias)
            }
        }
        val hits = found.docs.map { d ->
            Hit(
                chat = d.group, id = d.key, localId = d.alias, seq = d.seq, at = d.at,
                fromId = d.author, fromName = d.authorName,
                mine = me != null && d.author == me,
                snippet = SearchWords.snippet(d.text, SearchWords.marks(d.text, terms)),
            )
        }
        Result(hits, found.more)
    }

    /** Element [i] of a JSON array, or null. */
    private operator fun JsonElement.get(i: Int): JsonElement? =
        (this as? JsonArray)?.getOrNull(i)
}
