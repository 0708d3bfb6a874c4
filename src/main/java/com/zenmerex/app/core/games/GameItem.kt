package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// A stored game: players, the move log, says, a pending draw offer and the
// result. Fields this build doesn't know are kept in `extra` and written back.
//
// The moves log is the whole game: the position is its replay.
// "result" presence is the done test; a game whose log doesn't replay
// stays open (no result) and is refused as "broken".

data class GameItem(
    val id: String,
    val kind: GameKind,
    // Ruleset version; moves, resigns and draw actions are refused
    // unless it is RULES.
    val rules: Int = 1,
    val white: GamePlayer,
    val black: GamePlayer,
    val moves: List<GameMoveEntry> = emptyList(),
    val says: List<GameSay> = emptyList(),
    val drawOffer: DrawOffer? = null,
    val result: GameResult? = null,
    val chat: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val by: String? = null,
    val updatedBy: String? = null,
    val extra: Map<String, JsonElement> = emptyMap(),
    // Stored say values that GameSay.from can't parse; toJson writes them
    // back ahead of the known says.
    val otherSays: List<JsonElement> = emptyList(),
) {
    fun player(side: Side): GamePlayer = if (side == Side.White) white else black

    // The human's side, if any.
    val humanSide: Side? get() = Side.entries.firstOrNull { player(it).kind == "human" }

    // The player whose kind names an assistant (`GamePlayer.isAssistant`),
    // and that player's side.
    val assistant: GamePlayer? get() = listOf(white, black).firstOrNull { it.isAssistant }
    val assistantSide: Side? get() = Side.entries.firstOrNull { player(it).isAssistant }

    val over: Boolean get() = result != null

    // --- replays ------------------------------------------------------

    val ids: List<String> get() = moves.map { it.m }

    fun replay(): Replay = GameRules.replay(kind, ids)

    // --- pure transitions: each returns the successor or a refusal --

    // Appends a say with whitespace collapsed and trimmed, cut to
    // SAY_MAX_CHARS; keeps only the last SAYS_MAX. A blank say changes nothing.
    private fun withSay(side: Side, text: String?, ply: Int, now: Long): GameItem {
        // Whitespace runs collapse to one space before the cut, e.g. "  hi\n  there " becomes "hi
        // there".
        val t = text?.replace(Regex("\\s+"), " ")?.trim()?.take(SAY_MAX_CHARS)
        if (t.isNullOrEmpty()) return this
        // Trimming happens after the append, so the oldest say falls out once there are SAYS_MAX +
        // 1.
        return copy(says = (says + GameSay(side, t, ply, now)).takeLast(SAYS_MAX))
    }

    // Apply a move. Typed outcomes: "illegal_move" = not in this
    // position's legal list; "not_your_turn"; "stale" = the caller's ply
    // no longer matches the log; "over"; "broken" = the log doesn't
    // replay; "rules" = this build does not know the ruleset.
    fun play(side: Side, id: String, ply: Int, now: Long, by: String = "app", say: String? = null): GameChange {
        if (result != null) return GameChange.Refused("over")
        // Compared before replaying, so a caller acting on an older log is refused without replay
        // work.
        if (ply != moves.size) return GameChange.Refused("stale")
        val r = replay()
        unplayable(r)?.let { return it }
        // The log replays to an end but no result is stored; still treated as over.
        if (r.end != null) return GameChange.Refused("over")
        if (r.last.turn != side) return GameChange.Refused("not_your_turn")
        if (r.moves.none { it.id == id }) return GameChange.Refused("illegal_move")
        // The mover's own pending offer survives its move. The opponent's offer is dropped by the
        // move.
        val offer = drawOffer?.takeIf { it.side == side }   // a move drops the opponent's pending offer
        val next = copy(
            moves = moves + GameMoveEntry(id, now, by),
            drawOffer = offer,
            updatedAt = now,
            updatedBy = by,
        ).withSay(side, say, moves.size + 1, now)
        val after = next.replay()
        after.end?.let {
            // A game-ending move records the result at the new log length and clears any offer.
            return GameChange.Done(next.copy(drawOffer = null, result = GameResult(it.winner, it.reason, next.moves.size, now, by)))
        }
        return GameChange.Done(next)
    }

    // Why no move can be played on this game's log, or null if one can.
    fun unplayable(r: Replay? = null): GameChange.Refused? =
        if (rules != RULES) GameChange.Refused("rules")
        else if ((r ?: replay()).brokenAt != null) GameChange.Refused("broken")
        else null

    fun resign(side: Side, now: Long, by: String = "app", say: String? = null): GameChange {
        if (result != null) return GameChange.Refused("over")
        if (rules != RULES) return GameChange.Refused("rules")
        return GameChange.Done(withSay(side, say, moves.size, now).copy(
            drawOffer = null,
            result = GameResult(side.other, "resign", moves.size, now, by),
            updatedAt = now,
            updatedBy = by,
        ))
    }

    // Accepting answers the opponent's live offer; declining clears it;
    // offering posts a new one, or accepts the opponent's if there is one.
    fun answerDraw(side: Side, action: DrawAction, now: Long, by: String = "app", say: String? = null): GameChange {
        if (result != null) return GameChange.Refused("over")
        if (rules != RULES) return GameChange.Refused("rules")
        val theirs = drawOffer?.takeIf { it.side != side }
        val said = withSay(side, say, moves.size, now)
        // Offering while the opponent has a live offer is taken as acceptance. The refusal below
        // can only fire for Accept.
        if (action == DrawAction.Accept || (action == DrawAction.Offer && theirs != null)) {
            theirs ?: return GameChange.Refused("no_offer")
            return GameChange.Done(said.copy(
                drawOffer = null,
                result = GameResult(null, "agreement", moves.size, now, by),
                updatedAt = now, updatedBy = by,
            ))
        }
        return when (action) {
            DrawAction.Decline -> {
                theirs ?: return GameChange.Refused("no_offer")
                GameChange.Done(said.copy(drawOffer = null, updatedAt = now, updatedBy = by))
            }
            else -> {
                // Reached only for Offer; a side may not stack a second offer on its own.
                if (drawOffer?.side == side) return GameChange.Refused("offered")
                GameChange.Done(said.copy(
                    drawOffer = DrawOffer(side, moves.size, now),
                    updatedAt = now, updatedBy = by,
                ))
            }
        }
    }

    // JSON ---------------------------------------------------------

    fun toJson(): JsonObject {
        // Puts a value, or drops the key when it is null.
        fun set(k: String, v: JsonElement?, map: LinkedHashMap<String, JsonElement>) {
            if (v != null) map[k] = v else map.remove(k)
        }

        // Starting from `extra` writes unknown keys back first. The known keys below overwrite or
        // remove any same-named entry.
        val m = LinkedHashMap<String, JsonElement>(extra)
        m["v"] = JsonPrimitive(1)   // stays the GameItem schema's own version (`rules` is the ruleset)
        m["id"] = JsonPrimitive(id)
        m["game"] = JsonPrimitive(kind.key)
        m["rules"] = JsonPrimitive(rules)
        m["white"] = white.toJson()
        m["black"] = black.toJson()
        m["moves"] = JsonArray(moves.map { it.toJson() })
        // With no says at all the key is dropped, not written as an empty array.
        if (says.isEmpty() && otherSays.isEmpty()) m.remove("says") else m["says"] = JsonArray(otherSays + says.map { it.toJson() })
        set("drawOffer", drawOffer?.toJson(), m)
        set("result", result?.toJson(), m)
        set("chat", chat?.let { JsonPrimitive(it) }, m)
        m["createdAt"] = JsonPrimitive(createdAt)
        m["updatedAt"] = JsonPrimitive(updatedAt)
        set("by", by?.let { JsonPrimitive(it) }, m)
        set("updatedBy", updatedBy?.let { JsonPrimitive(it) }, m)
        return JsonObject(m)
    }

    companion object {
        const val PREFIX = "@zenmerex/game/v1/"   // key prefix of stored games
        private val KNOWN = setOf("v", "id", "game", "rules", "white", "black", "moves", "says", "drawOffer", "result", "chat", "createdAt", "updatedAt", "by", "updatedBy")

        const val RULES = 1   // ruleset version this build plays
        const val BY_APP = "app"
        const val SAYS_MAX = 120        // most recent says kept
        const val SAY_MAX_CHARS = 280

        fun new(id: String, kind: GameKind, white: GamePlayer, black: GamePlayer, now: Long, chat: String? = null) = GameItem(
            id = id, kind = kind, rules = RULES, white = white, black = black,
            createdAt = now, updatedAt = now, chat = chat,
            by = BY_APP, updatedBy = BY_APP,
        )

        // Three-way merge of a local edit (mine) onto the stored copy
        // (theirs), given their common base. With no base, theirs wins.
        // Otherwise:
        //   1. says new to both sides are carried over;
        //   2. if theirs has a result, it stands;
        //   3. mine's new moves are replayed through `play` when theirs has no
        //      moves past base, stopping at the first one that is refused;
        //   4. a draw offer new in mine is re-posted at its ply;
        //   5. mine's resign or agreement, or a base offer mine declined,
        //      is re-applied when base shows it is new.
        fun merge(base: GameItem?, mine: GameItem, theirs: GameItem): GameItem {
            if (base == null) return theirs
            var out = theirs
            // Carry any say the base proves is new to both sides.
            for (s in mine.says) {
                if (s !in base.says && s !in theirs.says) out = out.copy(says = (out.says + s).takeLast(SAYS_MAX))
            }
            // Checked after the says are merged, so says still carry over onto a game theirs
            // already finished.
            if (out.result != null) return out
            val offered = mine.drawOffer?.takeIf { it != base.drawOffer }
            var offerDone = offered == null
            // Re-post mine's new offer once `out` has reached the ply it was made at.
            fun offerHere() {
                if (offerDone) return
                val off = offered ?: return
                // Re-posts only when `out` has exactly the moves mine had when the offer was made.
                // If merging diverged before that ply, the offer is never re-posted.
                if (off.ply == out.moves.size && out.result == null && out.ids == mine.ids.take(off.ply)) {
                    offerDone = true
                    out = (out.answerDraw(off.side, DrawAction.Offer, off.at, BY_APP) as? GameChange.Done)?.game ?: out
                }
            }
            // Replay mine's new moves only when mine extends base and theirs
            // has no moves past base.
            val mineTail = mine.moves.drop(base.moves.size)
            // Mine must extend base unchanged, and theirs must still be at base. If both sides
            // moved, mine's moves are dropped rather than interleaved.
            if (mineTail.isNotEmpty() &&
                mine.moves.take(base.moves.size) == base.moves &&
                theirs.moves == base.moves
            ) {
                for (move in mineTail) {
                    // Checked before each replayed move, so an offer made partway through mine's
                    // tail is posted at its own ply, ahead of the move that followed it.
                    offerHere()
                    if (out.result != null) return out
                    val replay = out.replay()
                    if (replay.end != null) break
                    val side = replay.last?.turn ?: break
                    // Each move keeps its own time and author. The first refusal ends the replay,
                    // and later moves are not tried.
                    out = (out.play(side, move.m, out.moves.size, move.at, move.by ?: BY_APP) as? GameChange.Done)?.game ?: break
                }
            }
            // Covers an offer made after mine's last move, at ply base + tail length.
            offerHere()
            if (out.result != null) return out
            // Re-apply mine's resign or agreement if base had no result.
            mine.result?.takeIf { base.result == null }?.let { mineResult ->
                when (mineResult.reason) {
                    "resign" -> mineResult.winner?.other?.let {
                        out = (out.resign(it, mineResult.at, mineResult.by ?: BY_APP) as? GameChange.Done)?.game ?: out
                    }
                    // Agreement can answer only the side actually on this base offer:
                    // an offer added concurrently by theirs is not implied by mine.
                    "agreement" -> base.drawOffer?.side?.other?.takeIf { out.drawOffer == base.drawOffer }?.let {
                        out = (out.answerDraw(it, DrawAction.Accept, mineResult.at, mineResult.by ?: BY_APP) as? GameChange.Done)?.game ?: out
                    }
                }
                // Returns even when the re-applied result was refused, so the decline check below
                // is skipped in that case.
                return out
            }
            // A base offer that mine dropped without moving was declined.
            val declined = base.drawOffer?.takeIf { mine.drawOffer == null && mine.moves.size == base.moves.size }
            // Declines only when mine posted no new offer of its own and theirs still shows the
            // same base offer.
            if (offered == null && declined != null && out.drawOffer == declined) {
                out = (out.answerDraw(declined.side.other, DrawAction.Decline, mine.updatedAt, BY_APP) as? GameChange.Done)?.game ?: out
            }
            return out
        }

        // Parses a stored game; null when a required field is missing or invalid.
        fun from(json: JsonElement?): GameItem? {
            val o = json.obj ?: return null
            // Only schema version 1 is read; any other or missing "v" rejects the game.
            if (o["v"]?.long != 1L) return null
            val id = o["id"]?.str?.takeIf { it.isNotEmpty() } ?: return null
            val kind = GameKind.of(o["game"]?.str) ?: return null   // unknown game -> fail closed
            val white = GamePlayer.from(o["white"]) ?: return null
            val black = GamePlayer.from(o["black"]) ?: return null
            // The `return null` inside `map` returns from `from` itself, so one unreadable move
            // entry rejects the whole game rather than dropping that move.
            val moves = o["moves"]?.arr?.map { GameMoveEntry.from(it) ?: return null } ?: return null
            val rules = o["rules"]?.long?.toInt() ?: return null
            val resultJson = o["result"]
            val result: GameResult?
            if (resultJson == null || resultJson is JsonNull) result = null else {
                result = GameResult.from(resultJson) ?: return null   // a corrupt result is corrupt, not "open"
            }
            // A missing or non-array "says" reads as no says.
            val sayArr = o["says"]?.arr ?: emptyList()
            val says = sayArr.mapNotNull { GameSay.from(it) }
            // Keeps exactly the say values GameSay.from rejects. On write they go ahead of the
            // parsed says, so their original interleaving is not kept.
            val otherSays = sayArr.filterNot { GameSay.from(it) != null }
            return GameItem(
                id, kind, rules, white, black, moves, says,
                DrawOffer.from(o["drawOffer"]), result, o["chat"]?.str,
                o["createdAt"]?.long ?: return null, o["updatedAt"]?.long ?: return null,
                o["by"]?.str, o["updatedBy"]?.str,
                o - KNOWN, otherSays,
            )
        }
    }

}
