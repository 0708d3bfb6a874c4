package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.grants.SeatLook
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.int
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A read-only view over the stored JSON. Getters re-read it on every call, and every edit returns
 * a new TableItem built through with(...).
 */
class TableItem(private val json: JsonObject) {

    /// This table's kind.
    val kind: TableRules.Kind
        get() = json["kind"]?.str?.let(TableRules::kind) ?: TableRules.Kind.CHESS

    /// Who sits here, in order.
    val seats: List<Seat>
        get() = json["seats"]?.arr.orEmpty().mapNotNull { el ->
            val o = el.obj ?: return@mapNotNull null
            Seat(o)
        }

    /// The played moves, in order.
    val log: List<TableRules.Entry>
        get() = json["log"]?.arr.orEmpty().mapNotNull { el ->
            val o = el.obj ?: return@mapNotNull null
            // Entries without a seat or an action are dropped. A missing time reads as 0 and a
            // missing author as "".
            TableRules.Entry(
                seat = o["s"]?.int ?: return@mapNotNull null,
                action = o["a"]?.str ?: return@mapNotNull null,
                at = o["at"]?.long ?: 0,
                by = o["by"]?.str ?: "",
                say = o["say"]?.str,
            )
        }

    /// Whether the table was written under rules newer than these.
    val newer: Boolean get() = (json["rules"]?.int ?: 1) > TableRules.ENGINE_RULES

    /// The pure function of the table: everything a screen needs.
    fun play(me: Int?): TableRules.Play =
        TableRules.replay(kind, seats.size, log, me).copy(end = result())

    /// The stored result, if one was written.
    val result: Result?
        get() = json["result"]?.obj?.let {
            Result(
                winners = it["winners"]?.arr.orEmpty().mapNotNull { w -> w.int },
                losers = it["losers"]?.arr.orEmpty().mapNotNull { w -> w.int },
                reason = it["reason"]?.str ?: return null,
                n = it["n"]?.int ?: return null,
                at = it["at"]?.long ?: 0,
                by = it["by"]?.str ?: "",
            )
        }

    /// The terminal state a table reaches. [n] is the log length it was
    /// settled against.
    data class Result(
        val winners: List<Int>,
        val losers: List<Int>,
        val reason: String,
        val n: Int,
        val at: Long,
        val by: String,
    )

    /// The end that applies to [log]: a stored result once the log has
    /// reached its length, otherwise a resignation found in the log.
    private fun result(): TableRules.End? {
        result?.let {
            // A stored result counts only once the log is as long as it was when settled. With n =
            // 12 and a 10-entry log, there is no end yet.
            return if (log.size < it.n) null
            else TableRules.End(winners = it.winners, losers = it.losers, reason = it.reason)
        }
        /**
         * A resignation is only read from the log under rules this engine knows.
         */
        if ((json["rules"]?.int ?: 1) <= TableRules.ENGINE_RULES)
            TableRules.resignWinner(log)?.let { winner ->
                return TableRules.End(
                    winners = winner,
                    losers = seats.indices.filter { it !in winner },
                    reason = TableRules.R.RESIGN,
                )
            }
        return null
    }

    /// The game has been decided.
    val over: Boolean get() = result() != null

    /**
     * The outcome of an edit. Refused carries a short code such as "over" or "stale".
     */
    sealed interface Change {
        data class Done(val next: TableItem) : Change
        data class Refused(val why: String) : Change
    }

    // ── edits ──

    /// A participant's word on the last move, ignored when none came.
    private fun withSay(seat: Int, say: String?, now: Long, by: String = "app"): TableItem {
        if (say == null) return this
        // Words attach only to the last entry, and only when that entry is the speaker's own move.
        val entries = json["log"].arr ?: return this
        val last = entries.lastOrNull()?.obj ?: return this
        if (last["s"]?.int != seat) return this
        return with(
            "log" to JsonArray(entries.dropLast(1) + JsonObject(last + ("say" to JsonPrimitive(say)))),
            "updatedAt" to JsonPrimitive(now),
            "updatedBy" to JsonPrimitive(by),
        )
    }

    /// A seat's move, refused unless it is that seat's turn and legal;
    /// the mover's words ride along.
    fun act(seat: Int, id: String, n: Int, now: Long, by: String = "app", say: String? = null): Change {
        if (over) return Change.Refused("over")
        if (newer) return Change.Refused("rules")
        // The caller must have seen exactly the current log, so a move made against an older view
        // is refused.
        if (n != log.size) return Change.Refused("stale")
        val p = play(seat)
        if (p.brokenAt != null) return Change.Refused("broken")
        if (p.end != null) return Change.Refused("over")
        // While the dealer is due, no seat may act.
        if (p.wait is TableRules.Wait.Dealer) return Change.Refused("dealing")
        // Moves set aside skip the turn check but must still pass allowed().
        if (!TableRules.isAside(kind, id) &&
            (p.wait as? TableRules.Wait.Seat)?.seat != seat
        ) return Change.Refused("not_your_turn")
        if (!TableRules.allowed(p, seat, id)) return Change.Refused("illegal_move")
        val moved = appended(JsonObject(mapOf("s" to JsonPrimitive(seat), "a" to JsonPrimitive(id), "at" to JsonPrimitive(now), "by" to JsonPrimitive(by))), now, by)
        // The end is judged on the move alone, before any words are added.
        return Change.Done(moved.withSay(seat, say, now).withEnd(moved.play(seat).end, now, by))
    }

    /// A seated participant gives up; every other seat wins.
    fun resign(seat: Int, now: Long, by: String = "app"): Change {
        if (over) return Change.Refused("over")
        if (newer) return Change.Refused("rules")
        val next = appended(JsonObject(mapOf("s" to JsonPrimitive(seat), "a" to JsonPrimitive("resign"), "at" to JsonPrimitive(now), "by" to JsonPrimitive(by))), now, by)
        // Resigning needs no turn and is recorded as a log entry before the end is set.
        return Change.Done(next.withEnd(TableRules.End(winners = seats.indices.filter { it != seat }, losers = listOf(seat), reason = "resign"), now, by))
    }

    private fun withEnd(end: TableRules.End?, now: Long, by: String): TableItem {
        // An existing result is never replaced.
        if (end == null || over) return this
        return with(
            "result" to JsonObject(
                mapOf(
                    "winners" to JsonArray(end.winners.map(::JsonPrimitive)),
                    "losers" to JsonArray(end.losers.map(::JsonPrimitive)),
                    "reason" to JsonPrimitive(end.reason),
                    "n" to JsonPrimitive(log.size),
                    "at" to JsonPrimitive(now),
                    "by" to JsonPrimitive(by),
                ),
            ),
        )
    }

    // ── seats ──

    /// One seat, appearance only. Refused once the game is over.
    fun withLook(seat: Int, look: SeatLook, now: Long, by: String = "app"): Change {
        if (over) return Change.Refused("over")
        val all = json["seats"].arr ?: return Change.Refused("not_seated")
        // The seat index points into the raw seats array.
        if (seat !in all.indices) return Change.Refused("not_seated")
        val next = all.mapIndexed { i, el ->
            if (i != seat) el
            else JsonObject(el.obj!! + ("look" to look.toJson()))
        }
        return Change.Done(
            with(
                "seats" to JsonArray(next),
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    fun leave(seat: Int, standIn: JsonObject, now: Long, by: String = "app"): Change {
        if (over) return Change.Refused("over")
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        if (s.standIn != null) return Change.Refused("not_seated")
        // A stand-in may not be an assistant that already plays a seat here.
        standIn["assistant"]?.str?.let { id ->
            if (seats.any { it.playedBy == id }) return Change.Refused("not_seated")
        }
        // Reaching here means the seats array was present.
        val all = json["seats"].arr!!
        val next = all.mapIndexed { i, el ->
            if (i != seat) el
            else JsonObject(el.obj!! + mapOf("standIn" to standIn, "left" to JsonPrimitive(now)))
        }
        return Change.Done(
            with(
                "seats" to JsonArray(next), "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    /// Hands back exactly what was left.
    fun comeBack(seat: Int, now: Long, by: String = "app"): Change {
        if (over) return Change.Refused("over")
        if (seats.getOrNull(seat)?.standIn == null) return Change.Refused("not_seated")
        val all = json["seats"].arr!!
        val next = all.mapIndexed { i, el ->
            if (i != seat) el else JsonObject(el.obj!! - setOf("standIn", "left"))
        }
        return Change.Done(
            with("seats" to JsonArray(next), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)),
        )
    }

}
