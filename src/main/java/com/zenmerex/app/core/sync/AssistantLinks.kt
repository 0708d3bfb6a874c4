package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Learns which sessions an assistant spawned, by reading the delegations in its transcript, and which
 * contacts it is waiting on.
 */
class AssistantLinks(
    private val client: HappierClient,
    /** Where the links survive between launches; without it the map starts empty on every launch. */
    private val file: File?,
) {
    /** A learned relation: which session spawned which, and when it was learned. */
    data class Link(val childId: String, val parentId: String, val at: Long)

    private val _links = MutableStateFlow<Map<String, Link>>(emptyMap())
    val links: StateFlow<Map<String, Link>> = _links

    /** Contacts an assistant is waiting on, mapped to that assistant's session id. */
    private val _watched = MutableStateFlow<Map<String, String>>(emptyMap())
    val watched: StateFlow<Map<String, String>> = _watched

    /** Serializes the refreshes started from the session list. */
    private val lock = Mutex()

    /** The session seq each assistant was last read at; saved with the links. */
    private val seen = ConcurrentHashMap<String, Long>()

    /** The rows kept per assistant: at most [WINDOW] of the newest, slimmed. */
    private val windows = ConcurrentHashMap<String, Map<String, RawMessage>>()

    /**
     * Loads the saved links, then, on each change of the session list, rereads every assistant whose
     * seq moved, after a short pause.
     */
    fun start(scope: CoroutineScope) {
        load()
        scope.launch {
            client.sessions.collect { all ->
                adoptAssigned(all.values)
                val active = all.values.filter { Assistants.isAssistant(it) }
                // Assistants that stopped working no longer wait on their contacts.
                active.forEach { if (!it.isWorking) dropContacts(it.id) }
                // An assistant with no seen entry always counts as changed, because null never
                // equals its seq.
                val changed = active.filter { seen[it.id] != it.seq }
                if (changed.isEmpty()) return@collect
                // The collector stays suspended during the pause, so the StateFlow hands over only
                // the newest list once it resumes.
                delay(2000)
                // A failing assistant is logged and does not stop the others; its seen entry stays
                // unchanged, so it is read again on a later change.
                lock.withLock { changed.forEach { a -> runCatching { refresh(a) }.onFailure { AppLog.w(TAG, "assistant links", it) } } }
            }
        }
    }

    /** The assistant a session was spawned from, if a link for it is known. */
    fun parentOf(sessionId: String): String? = links.value[sessionId]?.parentId

    /**
     * Adopts sessions whose metadata names the session that assigned them, unless a link for them is
     * already known.
     */
    internal fun adoptAssigned(sessions: Collection<SessionInfo>) {
        val known = links.value
        val adopted = sessions
            .mapNotNull { s -> assignedBy(s.metadata)?.takeIf { !known.containsKey(s.id) && it != s.id }?.let { s.id to it } }
        if (adopted.isEmpty()) return
        val now = System.currentTimeMillis()
        // Re-checks inside update because links may have changed since the snapshot; an existing
        // link is never replaced.
        _links.update { it + adopted.filter { (id, _) -> it[id] == null }.associate { (id, parent) -> id to Link(id, parent, now) } }
        save()
    }

    private suspend fun refresh(a: SessionInfo) {
        // Prefers the session's latest state over the snapshot it was queued with.
        val current = client.sessions.value[a.id] ?: a
        val have = windows[a.id]
        val rows = ArrayList<RawMessage>()
        if (have.isNullOrEmpty()) {
            // Nothing kept yet: read the newest page, then walk back page by page until the rows
            // reach the seq this assistant was last read at.
            var (page, more) = client.fetchRows(a.id, null, null, PAGE)
            rows += page
            var turns = 1
            val stop = seen[a.id] ?: 0L
            // Counts pages including the first, so a first reading fetches at most 4 × 150 = 600
            // rows, which is exactly one WINDOW.
            while (more && turns++ < FIRST_PAGES && page.isNotEmpty()) {
                val oldest = page.minOf { it.seq }
                // Stops once the walk reaches rows already read; for an assistant never read
                // before, stop is 0, so it walks the full page limit.
                if (oldest <= stop) break
                val (before, earlier) = client.fetchRows(a.id, null, oldest, PAGE)
                page = before; more = earlier
                rows += page
            }
        } else {
            // Otherwise read forward from the newest kept row.
            var from = have.values.maxOf { it.seq }
            var turns = 0
            // Reads at most 10 pages of 200 rows, 2000 rows per refresh, and does not continue
            // past that limit.
            while (turns++ < 10) {
                val (page, more) = client.fetchRows(a.id, from, null, 200)
                rows += page
                if (!more || page.isEmpty()) break
                from = page.maxOf { it.seq }
            }
        }
        // Records the seq from the latest session list rather than the one that triggered the
        // refresh, even if a page limit cut the reading short.
        seen[a.id] = current.seq
        learn(current, rows)
        save()
    }

    /**
     * Merges the rows into the assistant's kept window and reads the delegations in it: spawned
     * sessions become links, contacts are watched under this assistant.
     */
    fun learn(parent: SessionInfo, rows: Collection<RawMessage>) {
        val kept = windows[parent.id].orEmpty()
        // Rows with an id already kept replace the old copy; above 600, the oldest by seq are
        // dropped, e.g. 550 kept plus 100 new ids leaves the newest 600.
        val window = (kept + rows.associate { it.id to slim(it) }).let { rows ->
            if (rows.size <= WINDOW) rows
            else rows.values.sortedByDescending { it.seq }.take(WINDOW).associateBy { it.id }
        }
        windows[parent.id] = window
        val read = Delegations.read(ChatNormalizer.normalize(window.values.toList()), parent.id, parent.isWorking)
        if (read.spawns.isNotEmpty())
            _links.update {
                val now = System.currentTimeMillis()
                // The first parent learned for a child wins; later readings never move it.
                it + read.spawns.filter { s -> it[s.childId] == null }.associate { s -> s.childId to Link(s.childId, parent.id, now) }
            }
        // This assistant's contacts are replaced whole by the latest reading.
        _watched.update { it.filterValues { p -> p != parent.id } + read.contacts.associateWith { parent.id } }
    }

    /** Learns links from the transcripts the client already holds, for every assistant. */
    fun learnFromTranscripts() {
        adoptAssigned(client.sessions.value.values)
        for (a in client.sessions.value.values.filter { Assistants.isAssistant(it) }) {
            val t = client.transcript(a.id).value
            // Assistants with no rows loaded are skipped, so their contacts are left as they were.
            if (t.rows.isNotEmpty()) learn(a, t.rows.values)
        }
    }

    /** Drops the contacts watched under an assistant that stopped working. */
    private fun dropContacts(parentId: String) {
        // Skips the update when nothing is watched under this assistant.
        if (watched.value.containsValue(parentId)) _watched.update { it.filterValues { p -> p != parentId } }
    }

    /** Restores the links and the seen positions from the file; an unreadable file is ignored. */
    private fun load() {
        val f = file ?: return
        if (!f.exists()) return
        val root = runCatching { HJson.parseToJsonElement(f.readText()).obj }
            .getOrNull() ?: return
        // Entries without a "p" parent are dropped; a missing "at" becomes 0.
        _links.value = root["links"].obj?.mapNotNull { (child, raw) ->
            val parent = raw["p"].str ?: return@mapNotNull null
            child to Link(child, parent, raw["at"].long ?: 0)
        }?.toMap().orEmpty()
        // Saved seen positions are merged into the map, not replacing it.
        root["seen"].obj?.forEach { (id, v) -> v.long?.let { seen[id] = it } }
    }

    private fun save() {
        // Saves come from the collector and from direct calls, so writes are serialized here.
        synchronized(this) {
            val f = file ?: return
            val links = _links.value.mapValues { (_, l) ->
                JsonObject(mapOf("p" to JsonPrimitive(l.parentId), "at" to JsonPrimitive(l.at)))
            }
            val body = kotlinx.serialization.json.JsonObject(mapOf(
                "v" to kotlinx.serialization.json.JsonPrimitive(1),
                "links" to JsonObject(links),
                "seen" to JsonObject(seen.mapValues { kotlinx.serialization.json.JsonPrimitive(it.value) })))
            // A failed write is only logged; the links in memory stay as they are.
            runCatching { writeReplacing(f, HJson.encodeToString(JsonElement.serializer(), body)) }
                .onFailure { AppLog.w("AssistantLinks", "the links were not written", it) }
        }
    }

    companion object {
        private const val TAG = "AssistantLinks"
        /** The metadata field that names the session a session was assigned by. */
        const val ASSIGNED_BY_META = "homeagentAssignedByV1"
        /** Rows per page when reading an assistant's transcript. */
        private const val PAGE = 150
        /** How many pages a dialogue that is seen for the first time may walk back. */
        private const val FIRST_PAGES = 4
        /** How many rows are kept per assistant. */
        private const val WINDOW = 600

        /** Strings longer than this are cut in kept rows. */
        const val TEXT_MAX = 16384

        /** A copy of the row with every string longer than [TEXT_MAX] in its body cut to that length. */
        internal fun slim(row: RawMessage): RawMessage =
            if (!longText(row.body)) row else row.copy(body = row.body?.let { cut(it) as JsonObject })

        /**
         * Checks first so that cut rebuilds only branches holding a long string and returns the
         * rest untouched.
         */
        private fun longText(e: JsonElement?): Boolean = when (e) {
            is JsonObject -> e.values.any { longText(it) }
            is JsonArray -> e.any { longText(it) }
            is JsonPrimitive -> e.isString && e.content.length > TEXT_MAX
            else -> false
        }

        /**
         * For example, a 20000-character string keeps its first 16384 characters.
         */
        private fun cut(e: JsonElement): JsonElement = when (e) {
            is JsonObject -> if (!longText(e)) e else JsonObject(e.mapValues { cut(it.value) })
            is JsonArray -> if (!longText(e)) e else JsonArray(e.map { cut(it) })
            is JsonPrimitive -> if (e.isString && e.content.length > TEXT_MAX) JsonPrimitive(e.content.take(TEXT_MAX)) else e
        }

        /** The session id the metadata names as the one that assigned the session, if any. */
        fun assignedBy(metadata: JsonObject?): String? =
            metadata[ASSIGNED_BY_META]["sessionId"].str?.trim()?.takeIf { it.isNotEmpty() }
    }
}
