// Stand-in for the card-table referee of the account server: `stubs/server/routes/apps-tables.js`
// runs this process and hands it one table operation per line; the rules are the program's own
// (TableItem, TableRules, Durak, TwentyOne, GameRules), so the server deals and checks turns
// exactly as the client replays them. Not part of the app: nothing in it is called by the client.
// The stand-in computer (`stubs/machine/machine.js`) runs it too, as the dealer of the account's own
// tables and the player of its assistants' places and games (ops `machine` and `game`).
//
// One JSON object per line in: {op, table|null, seed, person, name, now} ({op:{op:"game"}, game, now}
// for a game); one line out: {table} with every seat's open cards filled in, {game}, or {error}
// with the refusal code.
package com.zenmerex.stubs.server

import com.zenmerex.app.core.games.GameChange
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableRules
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Each input line gets exactly one flushed output line, so the caller can pair them; a Refused
 * becomes its code and any other exception becomes bad_request. judge finds the caller's
 * non-pending seat and host flag, applies one operation through TableItem, whose refusals done
 * rethrows, and then deal moves the table on: it commits the seed once, replays the log with the
 * dealer's knowledge, appends dealer entries and moves for bot seats or the named machine's seats
 * for at most 2,000 steps, records any end, fills every seat's open cards, and adds the seed and
 * decks once play is over.
 */
object TableJudge {
    private class Refused(val code: String) : Exception(code)

    @JvmStatic
    fun main(args: Array<String>) {
        val out = System.out.bufferedWriter()
        for (line in System.`in`.bufferedReader().lineSequence()) {
            val answer = try {
                val req = Json.parseToJsonElement(line).jsonObject
                if (req["op"]?.jsonObject?.get("op").s() == "game") JsonObject(mapOf("game" to assistantMove(req["game"], (req["now"] as? JsonPrimitive)?.longOrNull ?: System.currentTimeMillis())))
                else JsonObject(mapOf("table" to judge(req)))
            } catch (e: Refused) {
                JsonObject(mapOf("error" to JsonPrimitive(e.code)))
            } catch (e: Exception) {
                JsonObject(mapOf("error" to JsonPrimitive("bad_request"), "message" to JsonPrimitive(e.toString())))
            }
            out.write(answer.toString())
            out.newLine()
            out.flush()
        }
    }

    private fun JsonElement?.s(): String? = (this as? JsonPrimitive)?.contentOrNull?.takeIf { this !is JsonNull }
    private fun JsonElement?.i(): Int? = (this as? JsonPrimitive)?.intOrNull
    private fun done(c: TableItem.Change): TableItem = when (c) {
        is TableItem.Change.Done -> c.table
        is TableItem.Change.Refused -> throw Refused(c.code)
    }

    private fun patch(t: TableItem, vararg fields: Pair<String, JsonElement?>): TableItem {
        val m = t.json.toMutableMap()
        for ((k, v) in fields) if (v == null) m.remove(k) else m[k] = v
        return TableItem(JsonObject(m))
    }

    private fun seatPatch(t: TableItem, seat: Int, now: Long, change: (JsonObject) -> JsonObject): TableItem {
        val seats = t.json["seats"]!!.jsonArray.mapIndexed { i, e -> if (i == seat) change(e.jsonObject) else e }
        return patch(t, "seats" to JsonArray(seats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive("server"))
    }

    /** Applies one operation of [person] and lets the dealer and the bots play on. */
    fun judge(req: JsonObject): JsonObject {
        val op = req["op"]!!.jsonObject
        val person = req["person"].s() ?: throw Refused("not_seated")
        val now = (req["now"] as? JsonPrimitive)?.longOrNull ?: System.currentTimeMillis()
        val seed = req["seed"].s()!!
        if (op["op"].s() == "create") return deal(create(op, person, req["name"].s(), now), seed, now).json
        val t = TableItem.from(req["table"]) ?: throw Refused("missing")
        if (op["op"].s() == "machine") return deal(t, seed, now, op["machine"].s()).json
        val mine = t.seats.indexOfFirst { it.person == person && !it.pending }.takeIf { it >= 0 }
        val host = t.seats.any { it.host && it.person == person }
        fun seated() = mine ?: throw Refused("not_seated")
        fun hosting() { if (!host) throw Refused("not_host") }
        val seat = op["seat"].i()
        val next: TableItem = when (op["op"].s()) {
            "act" -> {
                if (t.waiting) throw Refused("waiting")
                // The host also moves for the assistants it seated.
                val at = if (seat != null && seat != mine && host && t.seats.getOrNull(seat)?.kind == "assistant") seat else seated()
                done(t.act(at, op["a"].s() ?: throw Refused("illegal_move"), op["n"].i() ?: -1, now, "app", op["say"].s()))
            }
            "say" -> done(t.say(seated(), op["text"].s().orEmpty(), now, op["kind"].s()))
            "resign" -> done(t.resign(seated(), now))
            "leave" -> done(t.leave(seated(), JsonObject(mapOf("kind" to JsonPrimitive("bot"))), now))
            "back" -> done(t.comeBack(seated(), now))
            "look" -> done(t.withLook(seated(), com.zenmerex.app.core.grants.SeatLook.from(op["look"]) ?: throw Refused("look"), now))
            "start" -> { hosting(); done(t.startNow(now)) }
            "hold" -> { hosting(); done(t.holdStart(now)) }
            "close" -> { hosting(); done(t.close(now)) }
            "cancel" -> { hosting(); cancel(t, now) }
            "invite" -> { hosting(); done(t.invite(seat ?: -1, op["person"].s() ?: throw Refused("not_seated"), op["name"].s().orEmpty(), null, now)) }
            "revoke" -> { hosting(); done(t.revoke(seat ?: -1, now)) }
            "addPlace" -> { hosting(); done(t.addPlace(op["max"].i() ?: 2, now)) }
            "removePlace" -> { hosting(); done(t.removePlace(seat ?: -1, now)) }
            "freePlace" -> { hosting(); done(t.freePlace(seat ?: -1, now)) }
            "seatAssistant" -> { hosting(); done(t.seatAssistant(seat ?: -1, op["assistant"] as? JsonObject ?: throw Refused("not_seated"), now, chat = op["chat"].s())) }
            "options" -> { hosting(); done(t.withOptions(op["options"]?.jsonObject ?: JsonObject(emptyMap()), now)) }
            "remind" -> {
                hosting()
                val s = t.seats.getOrNull(seat ?: -1)
                if (s == null || !s.pending || s.invited == null) throw Refused("not_seated")
                if (s.remindedAt?.let { now - it < 60_000 } == true) throw Refused("too_soon")
                seatPatch(t, seat!!, now) { JsonObject(it + ("remindedAt" to JsonPrimitive(now))) }
            }
            "join" -> join(t, person, req["name"].s(), now)
            "drop" -> { hosting(); drop(t, seat ?: -1, mine, now) }
            "timer" -> timer(t, seat ?: -1, mine != null || host, now)
            else -> throw Refused("unknown_op")
        }
        return deal(next, seed, now).json
    }

    private fun create(op: JsonObject, person: String, name: String?, now: Long): TableItem {
        val kind = TableRules.Kind.of(op["game"].s()) ?: throw Refused("game")
        // The creator holds the host seat; the others come as the request lists them.
        val seats = op["seats"]?.jsonArray.orEmpty().mapIndexed { i, e ->
            val o = e.jsonObject
            if (i == 0) JsonObject(o + mapOf("kind" to JsonPrimitive("human"), "host" to JsonPrimitive(true), "person" to JsonPrimitive(person)) +
                (name?.let { mapOf("name" to JsonPrimitive(it)) } ?: emptyMap()) - "pending")
            else o
        }
        val options = op["options"]?.jsonObject ?: JsonObject(emptyMap())
        val deck = (op["deck"] as? JsonArray)?.mapNotNull { it.s() }
        val t = TableItem.new_(op["id"].s()!!, kind, seats, "server", now, options, deck, op["chat"].s(), op["waiting"].let { (it as? JsonPrimitive)?.booleanOrNull } == true)
            ?: throw Refused("bad_table")
        return patch(t, "server" to JsonPrimitive(true), "by" to JsonPrimitive("server"), "updatedBy" to JsonPrimitive("server"))
    }

    /** A friend takes the place they were invited to. */
    private fun join(t: TableItem, person: String, name: String?, now: Long): TableItem {
        if (!t.waiting || t.closed || t.over) throw Refused("started")
        if (t.seats.any { it.person == person && !it.pending }) return t
        val at = t.seats.indexOfFirst { it.pending && it.invited == person }.takeIf { it >= 0 } ?: throw Refused("not_seated")
        val joined = seatPatch(t, at, now) {
            JsonObject(buildMap {
                put("kind", JsonPrimitive("human"))
                put("person", JsonPrimitive(person))
                (name ?: it["name"].s())?.let { n -> put("name", JsonPrimitive(n)) }
            })
        }
        val full = joined.seats.none { it.pending } && joined.seats.size >= 2
        return if (full && joined.fullAt == null) patch(joined, "fullAt" to JsonPrimitive(now)) else joined
    }

    /** The host calls a waiting table off: closed, with an empty result, so it reads as cancelled. */
    private fun cancel(t: TableItem, now: Long): TableItem {
        if (t.over || !t.waiting || t.closed) throw Refused("started")
        return patch(t, "closed" to JsonPrimitive(now), "waiting" to null, "fullAt" to null, "hold" to null,
            "result" to result(TableRules.End(emptyList(), emptyList(), "cancelled"), t.log.size, now),
            "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive("server"))
    }

    /** The host lets an away seat go: in durak its hand leaves the game, elsewhere it resigns. */
    private fun drop(t: TableItem, seat: Int, mine: Int?, now: Long): TableItem {
        if (seat == mine || t.seats.getOrNull(seat) == null) throw Refused("not_seated")
        if (t.kind != TableRules.Kind.Durak) return done(t.resign(seat, now, "server"))
        val entry = JsonObject(mapOf("d" to JsonPrimitive(TableRules.DROP), "s" to JsonPrimitive(seat), "at" to JsonPrimitive(now), "by" to JsonPrimitive("server")))
        val next = appended(t, entry, now)
        if (next.play(seat).brokenAt != null) throw Refused("not_seated")
        return next
    }

    /** A seat that let its time run out plays its forced (or first) move. */
    private fun timer(t: TableItem, seat: Int, participant: Boolean, now: Long): TableItem {
        if (!participant) throw Refused("not_seated")
        val p = t.play(seat)
        if ((p.wait as? TableRules.Wait.Seat)?.seat != seat) throw Refused("not_your_turn")
        val limit = maxOf(t.timer, 30) * 1000L
        if (now - t.waitingSince < limit) throw Refused("too_soon")
        return done(t.act(seat, pick(p, seat) ?: throw Refused("illegal_move"), t.log.size, now, "timer"))
    }

    private fun pick(p: TableRules.Play, seat: Int): String? =
        TableRules.forced(p, seat) ?: TableRules.legal(p, seat).map { it.first }.firstOrNull { !TableRules.isAside(p.kind, it) }

    private fun appended(t: TableItem, entry: JsonObject, now: Long): TableItem =
        patch(t, "log" to JsonArray(t.json["log"]!!.jsonArray + entry), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive("server"))

    private fun result(end: TableRules.End, n: Int, now: Long) = JsonObject(mapOf(
        "winners" to JsonArray(end.winners.map(::JsonPrimitive)), "losers" to JsonArray(end.losers.map(::JsonPrimitive)),
        "reason" to JsonPrimitive(end.reason), "n" to JsonPrimitive(n), "at" to JsonPrimitive(now), "by" to JsonPrimitive("server"),
    ))

    /**
     * The dealer's part once the table plays: the seed's commitment, the cards the replay waits
     * for, the bots' moves, every seat's own cards in `open`, and the seed shown at the end.
     */
    private fun deal(start: TableItem, seed: String, now: Long, machine: String? = null): TableItem {
        var t = start
        if (t.waiting || t.closed && t.over) return withOpen(t, seed)
        if (t.commit == null) t = patch(t, "commit" to JsonPrimitive(TableCards.seedCommit(t.id, seed)), "startedAt" to JsonPrimitive(now))
        play@ for (step in 0 until 2_000) {
            if (t.over) break
            val p = replay(t, seed)
            if (p.brokenAt != null) break
            val end = p.end
            if (end != null) {
                t = patch(t, "result" to result(end, t.log.size, now))
                break
            }
            when (val w = p.wait) {
                TableRules.Wait.Dealer -> t = appended(t, dealerEntry(t, p, seed, now) ?: break@play, now)
                is TableRules.Wait.Seat -> {
                    val by = t.seats.getOrNull(w.seat)?.playedBy
                    if (by != "bot" && (machine == null || by?.substringBefore('/') != machine)) break@play
                    val own = withOpen(t, seed)
                    val id = pick(own.play(w.seat), w.seat) ?: break@play
                    t = done(own.act(w.seat, id, own.log.size, now, "bot"))
                }
                TableRules.Wait.Over -> break@play
            }
        }
        t = withOpen(t, seed)
        if (t.over && t.reveal == null) t = patch(t, "reveal" to JsonObject(mapOf(
            "seed" to JsonPrimitive(seed),
            "decks" to JsonObject(t.seats.indices.associate { it.toString() to JsonArray(decks(t)[it]!!.map(::JsonPrimitive)) }),
        )))
        return t
    }

    /** The assistant's move in a game with the computer: the first legal one when it is its turn. */
    private fun assistantMove(json: JsonElement?, now: Long): JsonObject {
        val g = GameItem.from(json) ?: throw Refused("missing")
        val side = g.assistantSide ?: throw Refused("not_seated")
        val r = g.replay()
        val move = r.moves.firstOrNull()?.takeIf { g.result == null && r.end == null && r.last.turn == side } ?: return g.toJson()
        return when (val c = g.play(side, move.id, g.moves.size, now, "assistant")) {
            is GameChange.Done -> c.game.toJson()
            is GameChange.Refused -> throw Refused(c.code)
        }
    }

    private fun decks(t: TableItem): Map<Int, List<String>> = t.seats.indices.associateWith { t.ownDeck(it) ?: TableCards.DEFAULT_SIDE_DECK }

    private fun replay(t: TableItem, seed: String): TableRules.Play =
        TableRules.replay(t.kind, t.options, t.seats.size, t.log, TableRules.Knowledge.Dealer(seed, decks(t)))

    private fun dealerEntry(t: TableItem, p: TableRules.Play, seed: String, now: Long): JsonObject? {
        val e = mutableMapOf<String, JsonElement>("at" to JsonPrimitive(now), "by" to JsonPrimitive("server"))
        when (t.kind) {
            TableRules.Kind.TwentyOne -> {
                val s = p.twentyOne!!
                if (s.hands == null) e["d"] = JsonPrimitive("hand")
                else {
                    e["d"] = JsonPrimitive("card")
                    e["s"] = JsonPrimitive(s.turn)
                    e["c"] = JsonPrimitive(TableRules.mainDeck(seed, s.set)[s.drawn])
                }
            }
            TableRules.Kind.Durak -> {
                val s = p.durak!!
                if (!s.dealt) {
                    val deck = TableRules.durakDeck(seed, s.opts.deck)
                    var i = 0
                    val dealt = Durak.applyDeal(Durak.start(s.opts, s.n), true, deck.last(), 0, null) { _, _ -> deck[i++] } ?: return null
                    val (first, low) = Durak.firstAttacker(dealt.hands, TableCards.suitOf(deck.last()))
                    e["d"] = JsonPrimitive("deal")
                    e["t"] = JsonPrimitive(deck.last())
                    e["first"] = JsonPrimitive(first)
                    low?.let { e["low"] = JsonPrimitive(it) }
                } else e["d"] = JsonPrimitive("draw")
            }
            else -> return null
        }
        return JsonObject(e)
    }

    /** Every seat's own cards (what the dealer gave it), kept beside its side deck. */
    private fun withOpen(t: TableItem, seed: String): TableItem {
        if (t.kind.board || t.waiting) return t
        val dealt = replay(t, seed).dealt
        val open = t.seats.indices.associate { i ->
            i.toString() to JsonObject(buildMap {
                put("cards", JsonArray(dealt[i].map(::JsonPrimitive)))
                t.ownDeck(i)?.let { put("deck", JsonArray(it.map(::JsonPrimitive))) }
            })
        }
        return patch(t, "open" to JsonObject(open))
    }
}
