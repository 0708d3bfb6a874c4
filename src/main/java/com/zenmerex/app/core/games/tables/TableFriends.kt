package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.text.ruPlural
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The friend-facing keys of the card table: the mirrored table, the signed table move and the
 * friend invite.
 */
object TableFriends {
    /** Metadata key of the mirrored table. */
    const val MIRROR_META = "homeagentTableV1"

    /** Metadata key of a move on a friend's table. */
    const val MOVE_META = "zenmerexTableMove"

    /** Metadata key of a table invite. */
    const val INVITE_META = "zenmerexTableInvite"

    /**
     * Reads the mirrored table from session metadata. The viewer's seat is found by person, or
     * else by a pending invite; that seat's own hand is opened from its sealed entry with the key
     * returned by [openKey]. Returns null when the metadata carries no mirrored table.
     */
    fun mirrorOf(
        metadata: JsonObject?,
        sessionId: String,
        me: String?,
        openKey: (String) -> ByteArray?,
    ): TableItem? {
        val mirror = getObj(metadata?.get(MIRROR_META)) ?: return null
        val table = getObj(mirror["table"]) ?: return null
        val seats = getArr(table["seats"]) ?: emptyList()
        // A seat held by the person wins over a seat with a pending invite for them. Null [me]
        // leaves the viewer null.
        val viewer = me?.let { mine ->
            seats.indexOfFirst { getStr(getObj(it)?.get("person")) == mine }.takeIf { it >= 0 }
                ?: seats.indexOfFirst {
                    getStr(getObj(it)?.get("invited")) == mine && getBool(getObj(it)?.get("pending")) == true
                }.takeIf { it >= 0 }
        }
        val open = getObj(table["open"]) ?: emptyMap()
        val hand = viewer?.let {
            // Only the viewer's own sealed entry is opened. If the key or ciphertext is missing,
            // the hand stays null and `open` is used unchanged.
            getObj(getObj(open[it.toString()])?.get("sealed"))
                ?.let { s ->
                    val key = getStr(s["k"])?.let(openKey)
                    val ct = getStr(s["c"])
                    if (key != null && ct != null) {
                        getArr(getObj(ContentCipher.Aes(key).decrypt(ct))?.get("cards"))
                    } else null
                }
        }
        val merged = if (viewer != null && hand != null) {
            // The opened hand replaces the viewer's existing entry in `open`, keyed by the seat
            // index as text.
            open + (viewer.toString() to buildJsonObject { put("cards", hand) })
        } else {
            open
        }
        return TableItem.from(
            JsonObject(
                table + mapOf(
                    "open" to JsonObject(merged),
                    "session" to JsonPrimitive(sessionId),
                    // The viewer's seat index, only when one was found.
                    "viewer" to viewer?.let { JsonPrimitive(it) },
                ).filterValues { it != null }.mapValues { it.value!! },
            ),
        )
    }

    /** A move on a friend's table; null fields are left out. */
    fun move(k: String, person: String, vararg fields: Pair<String, JsonElement?>): JsonObject =
        buildJsonObject {
            put("k", k)
            put("person", person)
            // Skipped null fields sign as empty lines in [moveText].
            fields.forEach { (key, value) -> if (value != null) put(key, value) }
        }

    /**
     * The exact text the key signs: a fixed list of fields, one per line. Free-text fields go in
     * by digest, and the deck keeps its order.
     */
    fun moveText(table: String, localId: String, move: JsonObject): String {
        // Absent and empty fields both sign as the bare prefix. Changing the version line, the
        // field order or the field list changes the signed text of every move.
        val lines = listOf(
            "zenmerex-table-move/1",
            "table:$table",
            "localId:$localId",
            "person:" + (getStr(move["person"]) ?: ""),
            "as:" + (getStr(move["as"]) ?: ""),
            "k:" + (getStr(move["k"]) ?: ""),
            "a:" + (getStr(move["a"]) ?: ""),
            "n:" + (getLong(move["n"])?.toString() ?: ""),
            "text:" + (getStr(move["text"])?.let { shaUrl(it) } ?: ""),
            "kind:" + (getStr(move["kind"]) ?: ""),
            "name:" + (getStr(move["name"])?.let { shaUrl(it) } ?: ""),
            "key:" + (getStr(move["key"]) ?: ""),
            "look:" + (getStr(move["look"])?.let { shaUrl(it) } ?: ""),
            "deck:" + (getArr(move["deck"]) ?: emptyList()).mapNotNull { getStr(it) }.joinToString(","),
            "with:" + (getObj(move["with"])?.let { w ->
                listOf(
                    getStr(w["assistant"]) ?: "",
                    shaUrl(getStr(w["name"]) ?: ""),
                    getStr(w["agent"]) ?: "",
                    getStr(w["key"]) ?: "",
                ).joinToString("|")
            } ?: ""),
        )
        // A line break inside a field would add or shift lines, letting two different moves
        // produce the same signed text, so any such field throws IllegalArgumentException instead
        // of being signed.
        require(lines.none { '\n' in it || '\r' in it }) { "a signed field with a line break" }
        // The lines are joined with no trailing newline.
        return lines.joinToString("\n")
    }

    /** The move with its signature over [moveText] added as `sig`. */
    fun signed(move: JsonObject, table: String, localId: String, secret: ByteArray): JsonObject =
        JsonObject(
            move + mapOf(
                "sig" to JsonPrimitive(
                    B64.encUrl(
                        Crypto.contentSign(secret, moveText(table, localId, move).encodeToByteArray()),
                    ),
                ),
            ),
        )

    /** The words shown for a move kind. */
    fun moveWords(k: String): String = when (k) {
        "say" -> "Говорю за столом"
        "join" -> "Сажусь за стол"
        "leave" -> "Встаю из-за стола"
        "decline" -> "Не смогу сесть за стол"
        else -> "Хожу"
    }

    /** An invite to a table, as written to and read from JSON. */
    data class Invite(
        val table: String,
        val session: String,
        val game: TableRules.Kind,
        /** The rules line, ready to print. */
        val rules: String,
        val seats: Int,
        val seated: Int,
        val names: List<String>,
        val timer: Int,
        /** The person at the host seat. */
        val host: String,
        val hostName: String? = null,
        val people: List<String?> = emptyList(),
        /** Timestamp in ms, or null when none was set. */
        val at: Long? = null,
    ) {
        /** True when the session is `server`. */
        val server: Boolean get() = session == "server"

        fun json(): JsonObject = buildJsonObject {
            put("table", table)
            put("session", session)
            put("game", game.key)
            put("rules", rules)
            put("seats", seats)
            put("seated", seated)
            put("names", JsonArray(names.map(::JsonPrimitive)))
            put("timer", timer)
            put("host", host)
            hostName?.let { put("hostName", it) }
            // Null people are written as empty strings. [from] reads blank entries back as null,
            // so nulls survive the round trip.
            if (people.isNotEmpty()) put("people", JsonArray(people.map { JsonPrimitive(it.orEmpty()) }))
            at?.let { put("at", it) }
        }

        companion object {
            /** One day, in ms. */
            const val STALE_MS = 86_400_000L

            /** Fifteen minutes, in ms. */
            const val NO_ANSWER_MS = 15 * 60_000L

            /** The invite read back from JSON — null when it isn't one. */
            fun from(e: JsonElement?): Invite? {
                val o = getObj(e) ?: return null
                return Invite(
                    table = getStr(o["table"]) ?: return null,
                    session = getStr(o["session"]) ?: return null,
                    game = TableRules.Kind.of(getStr(o["game"])) ?: return null,
                    rules = getStr(o["rules"]) ?: "",
                    seats = getLong(o["seats"])?.toInt() ?: 2,
                    seated = getLong(o["seated"])?.toInt() ?: 1,
                    names = (getArr(o["names"]) ?: emptyList()).mapNotNull { getStr(it) },
                    timer = getLong(o["timer"])?.toInt() ?: 0,
                    host = getStr(o["host"]) ?: "",
                    hostName = getStr(o["hostName"])?.takeIf { it.isNotBlank() },
                    // Blank or absent entries read as null.
                    people = (getArr(o["people"]) ?: emptyList()).map { getStr(it)?.takeIf { s -> s.isNotBlank() } },
                    at = getLong(o["at"]),
                )
            }
        }
    }

    /**
     * The invite for a table, or null when it has no host seat with a person. Only seated,
     * named seats count towards `seated`, `names` and `people`.
     */
    fun inviteOf(t: TableItem, session: String): Invite? {
        val host = t.seats.firstOrNull { it.host }?.person ?: return null
        val seat = t.seats.first { it.host }
        // Pending seats and unnamed seats are left out of every count and list below.
        val seated = t.seats.filter { !it.pending && it.name != null }
        return Invite(
            table = t.id,
            session = session,
            game = t.kind,
            rules = rulesLine(t),
            seats = t.seats.size,
            seated = seated.size,
            names = seated.mapNotNull { it.name },
            timer = t.timer,
            host = host,
            hostName = seat.name,
            people = seated.map { it.person ?: it.assistant },
        )
    }

    /** A one-line description of a table's game and rules. */
    fun rulesLine(t: TableItem): String = when (t.kind) {
        TableRules.Kind.Durak -> {
            // Unreadable or absent options fall back to the default Durak options.
            val o = Durak.options(t.options) ?: Durak.Options()
            "${if (o.transfer) "Переводной" else "Подкидной"} · ${o.deck} · ${t.seats.size} ${ruPlural(t.seats.size, "место", "места", "мест")}"
        }
        // Shows three wins when the options give no set count.
        TableRules.Kind.TwentyOne -> "До ${TwentyOne.options(t.options)?.setsToWin ?: 3} побед · ${t.seats.size} ${ruPlural(t.seats.size, "место", "места", "мест")}"
        TableRules.Kind.Chess -> "Шахматы · вдвоём"
        TableRules.Kind.Draughts -> "Русские шашки · вдвоём"
    }

    /** A short form of a table id: its last four letters or digits, upper-cased. */
    fun shortLink(table: String): String {
        // For "ab-12_cd", the filter leaves "ab12cd" and the result is "…/t/12CD". Ids with fewer
        // than four letters or digits keep them all.
        val t = table.filter { it.isLetterOrDigit() }.takeLast(4).uppercase()
        return "…/t/$t"
    }

    /** base64url(sha-256(text)). */
    private fun shaUrl(x: String): String =
        B64.encUrl(Crypto.sha256(x.encodeToByteArray()))
}
