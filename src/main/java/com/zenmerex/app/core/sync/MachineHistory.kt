package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.RawMessage
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Reading a remote chat's older messages from the machine the agent runs on.
 */
object MachineHistory {
    const val METHOD = "daemon.directSessions.transcript.page"
    private const val ID_PREFIX = "machine:"
    private const val IMPORT_PREFIX = "direct-import:v1:"

    /** Limits for one read of older messages. */
    const val ITEMS = 40
    const val PAGES = 4
    const val PAGE_BYTES = 300_000

    /** Limits for searching the machine for where the imported messages begin. */
    const val SCAN_ITEMS = 200
    const val SCAN_PAGES = 20
    const val SCAN_BYTES = 1_000_000

    /**
     * Where a chat's older, machine-read messages start. [From] carries the machine's own
     * cursor, handed on untouched. [FindImported] is for imported chats without a cursor,
     * whose start has to be found by the id of the first imported message.
     */
    sealed interface Older {
        data class From(val cursor: String) : Older
        data object FindImported : Older
    }

    /**
     * Where to read the machine's older messages from, or null when there is nothing to
     * read there: the local chat has to be loaded and have no older rows of its own left.
     */
    fun older(metadata: JsonObject?, t: Transcript): Older? {
        // Local older rows are used up before the machine is asked.
        if (!t.loaded || t.hasMoreOlder) return null
        val machineOlder = t.machineOlder
        // Once the machine has been read, a null cursor means its history is used up. The import
        // metadata is then not consulted again.
        if (machineOlder != null) return machineOlder.cursor?.let(Older::From)

        val imported = metadata.get("externalHistoryImportV1")
        // Only an explicit true counts; a missing or non-boolean value means nothing is left.
        if (imported.get("olderLeft").getBool() != true) return null
        return imported.get("olderCursor").getStr()?.let(Older::From) ?: Older.FindImported
    }

    /**
     * What the machine has to say about its chat. The items are not yet [RawMessage]s;
     * [rows] turns them into rows against the local chat.
     */
    data class Read(
        val items: List<JsonObject>,
        val next: MachineOlder?,
        /** Why the read failed, if it did. */
        val failure: String? = null,
    )

    /**
     * Reads the machine's history of a chat, whether it goes on from a cursor or has to
     * find where the imported messages begin first.
     *
     * Only a limited number of pages is read at once. What has been read is returned
     * alongside the cursor to go on from.
     */
    suspend fun read(
        start: Older,
        metadata: JsonObject?,
        machineId: String,
        firstImported: String?,
        fetch: suspend (JsonObject) -> JsonElement?,
    ): Read {
        val imported = metadata.get("externalHistoryImportV1").getObj()
        val providerId = imported.get("providerId").getStr()
        val remoteSessionId = imported.get("remoteSessionId").getStr()
        val source = imported.get("source").getObj()
        if (providerId == null || remoteSessionId == null || source == null) {
            // Without these fields no request can be built, and the returned MachineOlder has no
            // cursor to go on from.
            return Read(emptyList(), MachineOlder(null), "не знаю, из какого чата агента этот чат")
        }

        val got = ArrayList<JsonObject>()
        var next: String? = try {
            when (start) {
                is Older.From -> start.cursor
                Older.FindImported -> {
                    // Pages are read further back until the one holding the first
                    // imported message is reached.
                    val notFound = Read(
                        emptyList(),
                        MachineOlder(null),
                        "не нашёл на компьютере, где начинаются перенесённые сообщения",
                    )
                    // With no imported row known, there is no id to search for.
                    val first = firstImported ?: return notFound
                    var cursor: String? = null
                    var found: Page? = null
                    var at = -1
                    var scanned = 0
                    while (scanned < SCAN_PAGES) {
                        val p = fetchPage(fetch, machineId, providerId, remoteSessionId, source, cursor, SCAN_ITEMS, SCAN_BYTES)
                        // Imported rows are stored under a hash, so each machine item id is hashed
                        // the same way before it is compared with the first imported local id.
                        at = p.items.indexOfFirst { it["id"].getStr()?.let { id -> importLocalId(providerId, remoteSessionId, id) } == first }
                        if (at >= 0) {
                            found = p
                            break
                        }
                        // A last page that still lacks the first imported message ends the search
                        // as not found.
                        cursor = p.next ?: break
                        scanned++
                    }
                    // Without the start of the imported messages nothing is loaded.
                    val f = found ?: return notFound
                    // Items before the match are older than anything imported. The match and
                    // everything after it are already local, so a match at index 0 adds nothing.
                    got += f.items.subList(0, at)
                    f.next
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so it is not reported as a failed read.
            if (e is CancellationException) throw e
            return Read(
                emptyList(),
                if ((e as? RpcException)?.code == "truncated") MachineOlder(null) else null,
                e.message ?: "компьютер не ответил",
            )
        }
        // At most this much belongs on one screen, whatever the last page may hold.
        var pages = 0
        return try {
            // The page count is checked last, so it only grows when a fetch actually follows. Each
            // request asks only for the items still missing from ITEMS.
            while (next != null && got.size < ITEMS && pages++ < PAGES) {
                val p = fetchPage(fetch, machineId, providerId, remoteSessionId, source, next, ITEMS - got.size, PAGE_BYTES)
                // Each later page lies further back than what is already held, so it goes in
                // front. This keeps the list oldest first.
                got.addAll(0, p.items)
                next = p.next
            }
            Read(got, MachineOlder(next))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // What was read before the failure is still returned, with the cursor that
            // failed; a changed history leaves no cursor to go on from.
            Read(
                got,
                MachineOlder(if ((e as? RpcException)?.code == "truncated") null else next),
                e.message ?: "компьютер не ответил",
            )
        }
    }

    /**
     * The local id an imported item is stored under: a hash of the provider, the remote
     * session and the item id.
     */
    fun importLocalId(providerId: String, remoteSessionId: String, itemId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$providerId:$remoteSessionId:$itemId".encodeToByteArray())
        // SHA-256 gives 32 bytes, which is 64 hex characters, and only the first 24 are kept. The
        // result looks like "direct-import:v1:<providerId>:" followed by 24 hex characters.
        val hash = digest.joinToString("") { "%02x".format(it) }.take(24)
        return "$IMPORT_PREFIX$providerId:$hash"
    }

    /** The local id of the earliest imported message already known. */
    fun firstImported(t: Transcript): String? =
        t.rows.values
            .filter { it.localId?.startsWith(IMPORT_PREFIX) == true }
            .minByOrNull { it.seq }
            ?.localId

    data class Page(val items: List<JsonObject>, val next: String?)

    fun page(response: JsonElement?): Page {
        /**
         * A missing or non-object response is treated the same as no answer.
         */
        val r = response.getObj() ?: throw RpcException("компьютер не ответил", null)
        if (r["ok"].getBool() != true) {
            throw RpcException(r["error"].getStr() ?: "компьютер не ответил", r["errorCode"].getStr())
        }
        // The machine's history changed, so the cursor is no longer a position in it.
        if (r["truncated"].getBool() == true) {
            throw RpcException("история этого чата на компьютере изменилась", "truncated")
        }
        return Page(
            r["items"].getArr().orEmpty().mapNotNull { it.getObj() },
            // A cursor counts only while the machine says there is more.
            r["nextCursor"].getStr().takeIf { r["hasMore"].getBool() == true },
        )
    }

    /**
     * Turns items into rows placed before those we have, skipping items already in the chat.
     */
    fun rows(items: List<JsonObject>, t: Transcript): List<RawMessage> {
        // Items without an id never compare equal to false here, so they are dropped as well.
        val fresh = items.filter { it["id"].getStr()?.let { id -> t.rows.containsKey(ID_PREFIX + id) } == false }
        return fresh.mapIndexed { i, item ->
            val at = item["createdAtMs"].getLong() ?: 0L
            RawMessage(
                ID_PREFIX + item["id"].getStr(),
                // Sequence numbers just below the lowest one already known.
                t.minSeq - fresh.size + i,
                null,
                item["messageRole"].getStr(),
                at,
                at,
                item["raw"].getObj(),
            )
        }
    }

    private suspend fun fetchPage(
        fetch: suspend (JsonObject) -> JsonElement?,
        machineId: String,
        providerId: String,
        remoteSessionId: String,
        source: JsonObject,
        cursor: String?,
        maxItems: Int,
        maxBytes: Int,
    ): Page {
        val params = jsonOf(
            "machineId" to machineId,
            "providerId" to providerId,
            "remoteSessionId" to remoteSessionId,
            "source" to source,
            "direction" to "older",
            "cursor" to cursor,
            "maxItems" to maxItems,
            "maxBytes" to maxBytes,
        )
        // Without a cursor the key is left out altogether.
        return page(fetch(if (cursor != null) params else JsonObject(params - "cursor")))
    }
}
