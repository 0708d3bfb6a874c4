/*
 * Tracks which messages of each chat went into the trash or were purged. It is fed by pages read
 * through fetchPage and by changes handed to apply directly. sync pulls pages under a Mutex and
 * moves a cursor forward. apply skips any change cursor already seen, updates the per-chat Gone
 * sets, bumps that chat's number in versions, and emits removals on removed. Both Gone maps and
 * seen are guarded by the removedByChat monitor, so queries from any thread see them together. The
 * companion parses the server's JSON and builds and reads edit requests.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Changes made to messages after they were sent, as the server lists them in order of a cursor:
 * `removed` (moved into a trash batch), `restored` (a batch back), `purged` (a batch gone for
 * good) and `edited` (new sealed content, a higher row revision). Keeps which messages are gone
 * and a version per chat that goes up with each change of that chat.
 */
class MessageChanges(private val fetchPage: suspend (after: Long) -> Page) {

    /**
     * One server change. Its cursor is its position in the server's order and the key apply uses
     * to skip repeats.
     */
    data class Change(
        val cursor: Long,
        val sessionId: String,
        val kind: String,
        val batch: String?,
        val ids: List<String>,
        val localIds: List<String>,
        val rowRevision: Long?,
        val at: Long,
    )

    /**
     * hasMore asks for another page; cursor is where the next fetch starts.
     */
    data class Page(val changes: List<Change>, val hasMore: Boolean, val cursor: Long)

    /** Messages that left a chat, by server id and by local id. */
    data class Removed(val sessionId: String, val ids: Set<String>, val localIds: Set<String>)

    /** A snapshot of the gone messages of one chat. */
    data class Gone(val ids: Set<String> = emptySet(), val localIds: Set<String> = emptySet()) {
        /**
         * Either the server id or the local id is enough for a match; a null id never matches, so
         * a message known only by its local id is found through that.
         */
        fun of(id: String?, localId: String?): Boolean = id in ids || (localId != null && localId in localIds)
    }

    /** An edit to send: [body] is sealed with [cipher]; [rowRevision] is the revision it replaces. */
    data class Edit(
        val sessionId: String,
        val messageId: String,
        val body: JsonObject,
        val rowRevision: Long?,
        val cipher: ContentCipher,
    )

    /**
     * ok is true only when the answer listed an edited change for the message.
     */
    data class EditAnswer(val ok: Boolean, val rowRevision: Long?, val error: String?)

    /** An edit the server took, at the revision it gave. */
    data class Edited(val sessionId: String, val messageId: String, val rowRevision: Long)

    data class Request(val key: String, val sessionId: String)

    data class Outcome(val done: Boolean, val waiting: Boolean, val error: String?)

    /**
     * Serializes sync so two callers never fetch from the same cursor at once. apply does not take
     * this lock.
     */
    private val lock = Mutex()
    /**
     * The highest page cursor seen so far; it never moves back.
     */
    private var cursor = 0L
    /** Per chat: removed (restorable) and purged messages. */
    private val removedByChat = HashMap<String, Gone>()
    /**
     * Entries are only ever added here; restored changes touch only removedByChat.
     */
    private val purgedByChat = HashMap<String, Gone>()

    /**
     * Each new change adds 1 for its chat, edits included, so collectors can refresh a chat when
     * its number changes.
     */
    private val _versions = MutableStateFlow<Map<String, Long>>(emptyMap())
    val versions: StateFlow<Map<String, Long>> = _versions

    /**
     * tryEmit never suspends. With no collector, or with 64 events already buffered for a slow
     * one, the event is lost from the flow, while the Gone maps still record it.
     */
    private val _removed = MutableSharedFlow<Removed>(extraBufferCapacity = 64)
    /** Messages leaving a chat, as their changes arrive. */
    val removed: SharedFlow<Removed> = _removed

    /** Gone for now: removed into the trash or purged. */
    fun isGone(chat: String, id: String?, localId: String?): Boolean = synchronized(removedByChat) {
        // Both maps share the removedByChat monitor, so every access to either takes that one
        // lock.
        removedByChat[chat]?.of(id, localId) == true || purgedByChat[chat]?.of(id, localId) == true
    }

    /** Gone for good: purged. */
    fun isConfirmedGone(chat: String, id: String?, localId: String?): Boolean = synchronized(removedByChat) {
        purgedByChat[chat]?.of(id, localId) == true
    }

    /**
     * Returns a new union, which later changes do not alter.
     */
    fun gone(chat: String): Gone = synchronized(removedByChat) {
        val r = removedByChat[chat] ?: Gone()
        val p = purgedByChat[chat] ?: Gone()
        Gone(r.ids + p.ids, r.localIds + p.localIds)
    }

    /** Reads every page after the last cursor seen and applies it. */
    suspend fun sync() = lock.withLock {
        // Example: cursor 0, then a page with cursor 40 and hasMore, then a page with cursor 55
        // and no more; that is two fetches, and the cursor ends at 55.
        do {
            // fetchPage runs while the lock is held, so a slow fetch delays every other sync
            // caller.
            val page = fetchPage(cursor)
            apply(page.changes)
            // maxOf keeps the cursor from going back if a page reports a lower one. An empty page
            // ends the loop even when hasMore is set, so the same cursor is not fetched again and
            // again.
            cursor = maxOf(cursor, page.cursor)
        } while (page.hasMore && page.changes.isNotEmpty())
    }

    /** Applies changes (from a page, an update or an answer); a change seen before is skipped. */
    fun apply(changes: List<Change>) {
        for (c in changes) {
            synchronized(removedByChat) {
                // Returning null marks a change already seen; the ?: continue below then skips the
                // version bump and the emit.
                if (c.cursor in seen) return@synchronized null
                // seen is never trimmed, so it grows by one entry for each distinct change.
                seen += c.cursor
                val ids = c.ids.toSet()
                val localIds = c.localIds.toSet()
                when (c.kind) {
                    "removed" -> removedByChat.merge(c.sessionId, Gone(ids, localIds), ::plus)
                    "restored" -> removedByChat[c.sessionId]?.let { removedByChat[c.sessionId] = minus(it, ids, localIds) }
                    "purged" -> {
                        // A purge first takes the messages out of the trash set, so each one is
                        // held once, as gone for good.
                        removedByChat[c.sessionId]?.let { removedByChat[c.sessionId] = minus(it, ids, localIds) }
                        purgedByChat.merge(c.sessionId, Gone(ids, localIds), ::plus)
                    }
                }
                // Returning the change lets the steps after the lock run. A kind with no branch,
                // such as edited, still gets here and bumps the version.
                c
            } ?: continue
            // Runs outside the monitor. For example, two removed changes for chat s1 take
            // versions[s1] from 0 to 2.
            _versions.update { it + (c.sessionId to (it[c.sessionId] ?: 0L) + 1) }
            if (c.kind == "removed" || c.kind == "purged") {
                // Restored and edited changes add to versions but emit nothing here.
                _removed.tryEmit(Removed(c.sessionId, c.ids.toSet(), c.localIds.toSet()))
            }
        }
    }

    /**
     * Initialized at construction along with the other fields, and read and written only under the
     * removedByChat monitor.
     */
    private val seen = HashSet<Long>()

    /**
     * Sets keep unions free of duplicates, so merging the same ids twice has no effect.
     */
    private fun plus(a: Gone, b: Gone) = Gone(a.ids + b.ids, a.localIds + b.localIds)
    private fun minus(a: Gone, ids: Set<String>, localIds: Set<String>) = Gone(a.ids - ids, a.localIds - localIds)

    companion object {
        // A missing cursor, sessionId or kind makes the whole change null. A missing at becomes 0,
        // and non-string ids are dropped.
        fun parseChange(e: JsonElement?): Change? = Change(
            cursor = e["cursor"].long ?: return null,
            sessionId = e["sessionId"].str ?: return null,
            kind = e["kind"].str ?: return null,
            batch = e["batch"].str,
            ids = e["ids"].arr.orEmpty().mapNotNull { it.str },
            localIds = e["localIds"].arr.orEmpty().mapNotNull { it.str },
            rowRevision = e["rowRevision"].long,
            at = e["at"].long ?: 0L,
        )

        /** A page of `GET /v1/zenmerex/message-changes`; a page without a cursor stays at [after]. */
        fun parsePage(body: JsonElement, after: Long): Page = Page(
            body["changes"].arr.orEmpty().mapNotNull(::parseChange),
            body["hasMore"].bool == true,
            body["cursor"].long ?: after,
        )

        // The body is sealed with the session's cipher before sending; rowRevision is sent even
        // when null.
        fun editBody(edit: Edit): JsonObject = jsonOf(
            "kind" to "edited",
            "id" to edit.messageId,
            "content" to edit.cipher.encrypt(edit.body),
            "rowRevision" to edit.rowRevision,
        )

        fun parseEditAnswer(body: JsonElement, edit: Edit): EditAnswer {
            // Success needs an edited change in the answer that names this message id. Otherwise
            // the server's error, or "edit not taken", comes back.
            val change = body["changes"].arr.orEmpty().mapNotNull(::parseChange)
                .firstOrNull { it.kind == "edited" && edit.messageId in it.ids }
                ?: return EditAnswer(false, null, body["error"].str ?: "edit not taken")
            // The new revision comes from that change and can be null when the server gave none.
            return EditAnswer(true, change.rowRevision, null)
        }
    }
}
