package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.games.DrawOffer
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameMoveEntry
import com.zenmerex.app.core.games.GameResult
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class TableItem(private val json: JsonObject) {

    val session: String? get() = json["session"].getStr()

    /** The table's link, or null when it is missing or lacks a key or lookup. */
    val link: Link? get() {
        // A missing key or lookup returns null from the whole getter, not just from the let, while
        // a missing "at" reads as 0.
        return json["link"].getObj()?.let { o ->
            Link(
                o["key"].getStr() ?: return null,
                o["lookup"].getStr() ?: return null,
                o["at"].getLong() ?: 0L,
                o["sealed"].getStr(),
            )
        }
    }

    /**
     * This table as a two-player board game, or null when its kind has no
     * board game or the replay has no board.
     */
    fun asBoardGame(): GameItem? {
        val game = kind.game ?: return null
        val p = play(humanSeat)
        val b = p.board ?: return null
        // Resignations and aside actions are not board moves, and taking at most b.ids.size
        // entries keeps the list no longer than the replayed board's history.
        val moves = log
            .filter { it.s != null && it.a != null && it.a != "resign" && !TableRules.isAside(kind, it.a!!) }
            .take(b.ids.size)
            .map { GameMoveEntry(it.a!!, it.at, it.by) }
        // The stored result wins over the replay's end. A draw or several winners gives a null
        // side with the reason kept.
        val end = result?.let { (it.winners.singleOrNull()?.let { w -> asBoardGameSide(w) } to it.reason) }
            ?: p.end?.let { (it.winners.singleOrNull()?.let { w -> asBoardGameSide(w) } to it.reason) }
        return GameItem(
            id = id, game = game,
            white = asBoardGamePlayer(this, 0),
            black = asBoardGamePlayer(this, 1),
            moves = moves,
            offer = b.offer?.let { DrawOffer(asBoardGameSide(it), b.ids.size, log.lastOrNull()?.at ?: updatedAt) },
            result = end?.let { (w, why) -> GameResult(w, why, b.ids.size, result?.at ?: updatedAt) },
            createdAt = createdAt, updatedAt = updatedAt,
        )
    }

    /** [asBoardGame] with the players seen from seat [me]; null when [me] is null. */
    fun asBoardGameOf(me: Int?): GameItem? {
        val g = asBoardGame() ?: return null
        if (me == null) return null
        return g.copy(
            white = asBoardGameOfPlayer(this, me, 0),
            black = asBoardGameOfPlayer(this, me, 1),
        )
    }

    /**
     * Whether this is an honest win by [person]: a server table with one
     * winner and one loser, the winner a human seat held by [person], no
     * stand-ins on either seat.
     */
    fun honestWinBy(person: String?): Boolean {
        val r = result ?: return false
        if (!server || person == null || r.winners.size != 1 || r.losers.size != 1) return false
        val w = seats.getOrNull(r.winners[0]) ?: return false
        val l = seats.getOrNull(r.losers[0]) ?: return false
        if (!w.human || w.person != person) return false
        if (w.standIn != null || l.standIn != null) return false
        // A loss on the clock, or a bot's hand, is not a win to be paid for.
        if (log.any { it.s == r.losers[0] && (it.by == "timer" || it.by == "bot") }) return false
        return true
    }

    /** Replay the log from this seat's own knowledge — no one else's cards ride along. */
    fun play(me: Int? = humanSeat): TableRules.Play = TableRules.replay(
        kind, options, seats.size, log,
        TableRules.Knowledge.Seat(me, me?.let { ownCards(it) } ?: emptyList()),
    )

    /** Replay with every hand the dealer would have seen. */
    fun playAll(): TableRules.Play? {
        val seed = reveal?.get("seed").getStr() ?: return null
        // Each seat's deck comes from its own deck, then the revealed deck keyed by the seat index
        // as a string, then the default side deck.
        val decks = seats.indices.associateWith { i ->
            ownDeck(i) ?: reveal!!["decks"].getObj()?.get(i.toString()).getArr()?.mapNotNull { it.getStr() }
                ?: TableCards.DEFAULT_SIDE_DECK
        }
        return TableRules.replay(kind, options, seats.size, log, TableRules.Knowledge.Dealer(seed, decks))
    }

    /** Whether the revealed seed matches the commit recorded for this table. */
    val revealHolds: Boolean get() {
        val seed = reveal?.get("seed").getStr() ?: return false
        return commit != null && TableCards.seedCommit(id, seed) == commit
    }

    /** Written under rules other than the ones this build knows. */
    val newer: Boolean get() = rules != 1

    /**
     * Builds a new TableItem from a copied map and leaves this one as it was.
     */
    private fun with(vararg patch: Pair<String, JsonElement?>): TableItem {
        val m = json.toMutableMap()
        // A null value removes the key rather than storing a JSON null, so a patch can clear a
        // field.
        for ((k, v) in patch) if (v == null) m.remove(k) else m[k] = v
        return TableItem(JsonObject(m))
    }

    private fun appended(entry: JsonObject, now: Long, by: String): TableItem =
        with("log" to JsonArray((json["log"].getArr() ?: emptyList()) + entry),
            "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))

    private fun withSay(seat: Int, text: String?, now: Long, kind: String? = null): TableItem {
        // Runs of whitespace become one space before trimming and the 280-character cap, so "  hi
        // \n there " becomes "hi there".
        val t = text?.replace(Regex("\\s+"), " ")?.trim()?.take(280)
        // Text that is empty after trimming leaves the table unchanged.
        if (t.isNullOrEmpty()) return this
        val say = Say(seat, t, log.size, now, over, kind)
        // Only the newest 120 says are kept, and the oldest drop off first.
        return with("says" to JsonArray(((json["says"].getArr() ?: emptyList()) + say.toJson()).takeLast(120)))
    }

}
