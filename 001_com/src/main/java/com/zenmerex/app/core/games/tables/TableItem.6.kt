package com.zenmerex.app.core.games.tables

import androidx.compose.runtime.internal.StabilityInferred
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A game table stored as one JSON item (protocol v:1). Seats are humans or assistants,
 * and the log keeps every move of the game.
 */
@StabilityInferred(parameters = 0)
class TableItem(val raw: JsonObject) {
    val id: String = getStr(raw["id"]) ?: ""
    val updatedAt: Long = getLong(raw["updatedAt"]) ?: 0
    /** Whether the item names a host. */
    val hosted: Boolean = getStr(raw["host"]).isNullOrEmpty().not()
    val assistant: String? = getStr(raw["host"])
    /**
     * The !! here and below rely on from() or new_() having checked these fields; building from
     * raw JSON any other way can throw.
     */
    val game: TableRules.Kind = TableRules.Kind.of(getStr(raw["game"]))!!
    val rules: Int = getLong(raw["rules"])!!.toInt()
    val options: JsonObject = getObj(raw["options"])!!
    val seats: List<JsonObject> = getArr(raw["seats"])!!.map { getObj(it)!! }
    val dealer: String = getStr(raw["dealer"]) ?: ""
    val open: JsonObject? = getObj(raw["open"])
    val log: List<JsonObject> = (getArr(raw["log"]) ?: emptyList()).map { getObj(it)!! }
    val chat: String? = getStr(raw["chat"])
    val display: String = getStr(raw["display"]) ?: "table"
    val waiting: Boolean = getBool(raw["waiting"]) == true
    val createdAt: Long = getLong(raw["createdAt"]) ?: 0
    /**
     * An explicit JSON null counts as no result, and from() rejects a result object that
     * Result.from cannot parse.
     */
    val result: Result? = raw["result"]?.let { if (it is JsonNull) null else getObj(it)?.let { o -> Result.from(o) } }

    companion object {
        val TIMERS = listOf(10_000, 60_000, 300_000, 900_000, 3_600_000, 43_200_000, 86_400_000)
        val BOARD_TIMERS = listOf(5 * 60_000, 15 * 60_000, 3_600_000)
        val PHRASES = listOf("ty", "no problem", "sorry", "oops", "good luck", "well played", "slow down", "readt")
        val EMOJI = listOf("🤝", "😬", "🤔", "👍", "😂", "🙏", "😅", "👎")

        fun from(json: JsonElement?): TableItem? {
            val o = getObj(json) ?: return null
            if (getLong(o["v"]) != 1L) return null
            if (getStr(o["id"]).isNullOrEmpty() || TableRules.Kind.of(getStr(o["game"])) == null
                || getLong(o["rules"]) == null
            ) return null
            val seats = getArr(o["seats"])?.map { getObj(it) }
            if (seats == null || seats.size < 2 || seats.any { s ->
                    val k = getStr(s?.get("kind"))
                    // Because && binds tighter than ||, a seat is rejected when its kind is
                    // neither "human" nor "assistant", or when it is an assistant without an
                    // "assistant" name.
                    k != "human" && k != "assistant" || (k == "assistant" && getStr(s?.get("assistant")) == null)
                }
            ) return null
            // A missing log gives null, which fails "!= true", so the log must be present and
            // every entry needs a numeric "at".
            if (getArr(o["log"])?.all { getLong(getObj(it)?.get("at")) != null } != true) return null
            if (getStr(o["dealer"]) == null || getLong(o["createdAt"]) == null
                || getLong(o["updatedAt"]) == null || getObj(o["options"]) == null
            ) return null
            val result = o["result"]
            if (result != null && result !is JsonNull && getObj(result)?.let { Result.from(it) } == null) return null
            return TableItem(o)
        }

        /** Log entry → TableRules.Entry. */
        fun entryOf(o: JsonObject): TableRules.Entry = TableRules.Entry(
            s = getLong(o["s"])?.toInt(), a = getStr(o["a"]), d = getStr(o["d"]), t = getStr(o["t"]),
            first = getLong(o["first"])?.toInt(), low = getStr(o["low"]),
            c = getLong(o["c"])?.toInt(), at = getLong(o["at"]) ?: 0, by = getStr(o["by"]),
        )

        // ---------- constructors ----------

        fun new_(
            id: String, kind: TableRules.Kind, seats: List<JsonObject>, dealer: String, now: Long,
            options: Map<String, JsonElement> = emptyMap(), deck: List<String>? = null,
            chat: String? = null, waiting: Boolean = false,
        ): TableItem? {
            // options as plain values for the seat-count check
            val opts = options.mapValues { (_, v) -> plain(v) }
            val e = TableRules.seats(kind, opts) ?: return null
            // The seat count must fall in the allowed range for this game and options, and
            // assistant names must be distinct. Seats without an "assistant" name are not counted.
            if (seats.size !in e || seats.mapNotNull { getStr(it["assistant"]) }.toSet().size != seats.mapNotNull { getStr(it["assistant"]) }.size) return null
            val timer = (options["timer"] as? JsonPrimitive)?.longOrNull?.toInt()
            // A timer of 0 is accepted alongside the listed values.
            if (timer != null && timer != 0 && timer !in TIMERS) return null
            // seat that receives the opening deck: the host, else the first non-pending human
            val host = seats.indexOfFirst { getBool(it["host"]) == true }.takeIf { it >= 0 }
                ?: seats.indexOfFirst { getStr(it["kind"]) == "human" && getBool(it["pending"]) != true }
            // A deck is only allowed for TwentyOne, must pass isSideDeck, and needs a receiving
            // seat. The index is -1 when there is no host and no non-pending human.
            if (deck != null && (kind != TableRules.Kind.TwentyOne || !TableCards.isSideDeck(deck) || host < 0)) return null
            val item = buildMap<String, JsonElement> {
                put("v", JsonPrimitive(1)); put("id", JsonPrimitive(id))
                put("game", JsonPrimitive(kind.key)); put("rules", JsonPrimitive(1))
                put("options", JsonObject(options)); put("seats", JsonArray(seats)); put("dealer", JsonPrimitive(dealer))
                // "open" is keyed by the seat index as a string, e.g. "0".
                if (deck != null) put("open", JsonObject(mapOf(host.toString() to JsonObject(mapOf(
                    "deck" to JsonArray(deck.map(::JsonPrimitive))
                )))))
                put("log", JsonArray(emptyList()))
                if (chat != null) put("chat", JsonPrimitive(chat))
                // Any pending seat forces waiting even when it was not requested.
                if (waiting) put("waiting", JsonPrimitive(true)) else if (seats.any { getBool(it["pending"]) == true }) put("waiting", JsonPrimitive(true))
                put("createdAt", JsonPrimitive(now)); put("updatedAt", JsonPrimitive(now))
                put("by", JsonPrimitive("app")); put("updatedBy", JsonPrimitive("app"))
            }
            return TableItem(JsonObject(item))
        }

        /**
         * Strings keep their content. Other primitives are tried as boolean, then long, then
         * double, so 3 becomes 3L and 2.5 stays 2.5. Arrays and objects become null.
         */
        private fun plain(v: JsonElement): Any? = when (v) {
            is JsonPrimitive -> if (v.isString) v.content else v.booleanOrNull ?: v.longOrNull ?: v.doubleOrNull
            else -> null
        }
    }

    val nEntries: Int get() = log.size

    /** Per-seat state derived from the log; fairness comes from fairnessAll() while waiting without a result. */
    fun seatStates(): List<TableRules.SeatState> {
        val full = TableRules.derive(game, rules, options, seats.size, dealer, log.map(::entryOf))
        // fair is indexed by seat position below.
        val fair = if (result == null && waiting) TableRules.fairnessAll() else full.fairness
        return full.seats.mapIndexed { i, st -> st.copy(fairness = fair[i]) }
    }
}
