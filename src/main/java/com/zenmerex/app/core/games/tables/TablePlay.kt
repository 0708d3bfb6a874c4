/*
 * Routes every table action from the game screens to one of two places. A server table gets a JSON
 * op, and the server referees it. A stored table in the account's sealed store is changed locally
 * through a TableItem method, and then its dealing assistant is told by RPC. either decides by
 * table id, looking in the server list first and then the store. begin picks the place when a
 * table is made, while lobbies, friend moves and joins always go to the server. After a stored
 * change succeeds, sending the store and telling the dealer run in the background.
 */
package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What the game screens do to a card table. A table with people at it lives on the server, which
 * deals and referees ([TableItem.server]); a table of the account with its assistants is kept
 * sealed in the account's store, and the assistant's computer deals and plays it.
 */
object TablePlay {
    private fun now() = System.currentTimeMillis()

    /**
     * The server list is asked first, so an id known to both resolves to the server's copy.
     */
    private fun table(client: HappierClient, id: String): TableItem? = client.tables.server.table(id) ?: client.tables.store.table(id)

    /** [op] on the server's table, or [local] on the stored one. */
    private suspend fun either(client: HappierClient, id: String, op: JsonObject, local: (TableItem) -> TableItem.Change): TableItem.Change =
        if (table(client, id)?.server == true) client.tables.server.op(id, op) else change(client, id, local)

    /** A new table: on the server when anyone but its assistants sits at it, else in the account's store. */
    suspend fun begin(
        client: HappierClient,
        kind: TableRules.Kind,
        seats: List<JsonObject>,
        options: Map<String, JsonElement>,
        deck: List<String>?,
        chat: String?,
        waiting: Boolean,
    ): String {
        // Any human after the first seat sends the table to the server. Seats [human, assistant]
        // stay stored; [human, human] do not.
        if (seats.drop(1).any { it["kind"].str == "human" }) return create(client, kind, seats, options, deck, chat, waiting)
        // The dealer is the id before '/' in the first seat naming an assistant. A blank id counts
        // as none, and a table with no assistant throws.
        val dealer = seats.firstNotNullOfOrNull { it["assistant"].str?.substringBefore('/')?.ifBlank { null } }
            ?: error("a table needs someone to play with")
        // A stored table gets a random UUID here; server tables take the id the server returns.
        val id = UUID.randomUUID().toString()
        // new_ returns null when the seats or options don't fit the kind, which is thrown with the
        // kind's title.
        val t = TableItem.new_(id, kind, seats, dealer, now(), options, deck, chat, waiting) ?: error("the table's places or options do not fit ${kind.title}")
        client.tables.store.create(t)
        client.tables.store.send(id)
        // The table is created and sent before the dealer is called, so the call never comes for a
        // table not yet in the store.
        tellDealer(client, t)
        return id
    }

    /** A waiting table of [kind] with this account at its head and [more] free places beyond the fewest the game needs. */
    suspend fun lobbyFor(client: HappierClient, kind: TableRules.Kind, more: Int, chat: String?): String {
        // Fewest seats for the kind with no options, or 2 when the rules give none. Fewest 2 and
        // more 1 gives two pending places after the host's.
        val fewest = TableRules.seats(kind, emptyMap())?.first ?: 2
        val places = List(fewest - 1 + more) { ServerTables.seat("human", pending = true) }
        return create(client, kind, listOf(ServerTables.seat("human", host = true)) + places, emptyMap(), null, chat, true)
    }

    /** A waiting table of [kind] with [friend] invited to the second place. */
    suspend fun lobbyWith(client: HappierClient, kind: TableRules.Kind, friend: People.Person): String {
        // The friend's place is a pending human seat with their name, their id under invited and
        // the invite time.
        val invited = JsonObject(ServerTables.seat("human", pending = true, name = friend.name) +
            mapOf("invited" to JsonPrimitive(friend.id), "invitedAt" to JsonPrimitive(now())))
        return create(client, kind, listOf(ServerTables.seat("human", host = true), invited), emptyMap(), null, null, true)
    }

    /**
     * Every server table is made here, and the id returned is the server's.
     */
    private suspend fun create(
        client: HappierClient, kind: TableRules.Kind, seats: List<JsonObject>, options: Map<String, JsonElement>,
        deck: List<String>?, chat: String?, waiting: Boolean,
    ): String = client.tables.server.create(jsonOf(
        "game" to kind.key, "seats" to seats, "options" to JsonObject(options), "deck" to deck, "chat" to chat, "waiting" to waiting,
    )).id

    /** A move of this account's seat at a friends' table: a game move, or "leave", "back", "resign". */
    suspend fun friendMove(client: HappierClient, table: TableItem, move: String): TableItem.Change = when (move) {
        "leave", "back", TableRules.RESIGN -> client.tables.server.op(table.id, ServerTables.body(move))
        else -> client.tables.server.op(table.id, ServerTables.body("act", "a" to move, "n" to table.log.size))
    }

    /** Applies [change] to the account's stored table and lets its dealer know. */
    suspend fun change(client: HappierClient, id: String, change: (TableItem) -> TableItem.Change): TableItem.Change {
        // Only a Done result is followed by sending and telling the dealer; a refusal is returned
        // as it is.
        val r = client.tables.store.change(id, change)
        // Sending and telling the dealer run in the background, so this returns the result without
        // waiting on the network.
        if (r is TableItem.Change.Done) client.games.inBackground {
            client.tables.store.send(id)
            tellDealer(client, r.table)
        }
        return r
    }

    private suspend fun tellDealer(client: HappierClient, t: TableItem) {
        // A server table has no dealer to tell.
        if (t.server) return
        // A failed RPC or one slower than 15 s is logged and swallowed; the change already made
        // stays.
        runCatching { client.machineRpc(t.dealer, GamePlay.TURN_RPC, jsonOf("gameId" to t.id), 15_000L) }
            .onFailure { AppLog.w("Tables", "the dealer of ${t.id} was not told; it looks itself in a few minutes", it) }
    }

    suspend fun start(client: HappierClient, id: String): TableItem.Change =
        either(client, id, ServerTables.body("start")) { it.startNow(now()) }

    suspend fun hold(client: HappierClient, id: String): TableItem.Change =
        either(client, id, ServerTables.body("hold")) { it.holdStart(now()) }

    suspend fun close(client: HappierClient, id: String): TableItem.Change =
        either(client, id, ServerTables.body("close")) { it.close(now()) }

    /** Calls a waiting table off; a stored one is dropped. */
    suspend fun cancel(client: HappierClient, id: String) {
        // A stored table is deleted outright, not marked as called off.
        if (table(client, id)?.server == true) client.tables.server.op(id, ServerTables.body("cancel"))
        else client.tables.store.delete(id)
    }

    suspend fun addPlace(client: HappierClient, id: String, max: Int): TableItem.Change =
        either(client, id, ServerTables.body("addPlace", "max" to max)) { it.addPlace(max, now()) }

    suspend fun removePlace(client: HappierClient, id: String, seat: Int): TableItem.Change =
        either(client, id, ServerTables.body("removePlace", "seat" to seat)) { it.removePlace(seat, now()) }

    suspend fun freePlace(client: HappierClient, id: String, seat: Int): TableItem.Change =
        either(client, id, ServerTables.body("freePlace", "seat" to seat)) { it.freePlace(seat, now()) }

    suspend fun revoke(client: HappierClient, id: String, seat: Int): TableItem.Change =
        either(client, id, ServerTables.body("revoke", "seat" to seat)) { it.revoke(seat, now()) }

    suspend fun invite(client: HappierClient, id: String, seat: Int, person: People.Person): TableItem.Change =
        either(client, id, ServerTables.body("invite", "seat" to seat, "person" to person.id, "name" to person.name)) {
            it.invite(seat, person.id, person.name, null, now())
        }

    /** Seats the assistant [assistant] (its seat JSON) whose chat is [chat]. */
    suspend fun seatAssistant(client: HappierClient, id: String, seat: Int, assistant: JsonObject, chat: String?): TableItem.Change =
        either(client, id, ServerTables.body("seatAssistant", "seat" to seat, "assistant" to assistant, "chat" to chat)) {
            it.seatAssistant(seat, assistant, now(), chat = chat)
        }

    /** Reminds the person invited to [seat]; only the server can reach them. */
    suspend fun remind(client: HappierClient, id: String, seat: Int): TableItem.Change =
        either(client, id, ServerTables.body("remind", "seat" to seat)) { TableItem.Change.Refused("not_seated") }

    /** Lets the away [seat] go, so the others play on. */
    suspend fun dropSeat(client: HappierClient, id: String, seat: Int): TableItem.Change =
        either(client, id, ServerTables.body("drop", "seat" to seat)) { TableItem.Change.Refused("not_seated") }

    /** Plays [seat]'s forced (or first) move once its time ran out. */
    suspend fun timerMove(client: HappierClient, id: String, seat: Int): TableItem.Change =
        either(client, id, ServerTables.body("timer", "seat" to seat)) { t ->
            val p = t.play(seat)
            // A forced move wins; otherwise the first legal move that is not an aside move for the
            // kind is played.
            val move = TableRules.forced(p, seat) ?: TableRules.legal(p, seat).map { it.first }.firstOrNull { !TableRules.isAside(t.kind, it) }
            when {
                // Refused until the seat has waited its timer and at least 30 s. Timer 20 needs 30
                // 000 ms since waitingSince; timer 60 needs 60 000.
                now() - t.waitingSince < maxOf(t.timer, 30) * 1000L -> TableItem.Change.Refused("too_soon")
                // With no move to play, the timer is refused instead of acting.
                move == null -> TableItem.Change.Refused("illegal_move")
                else -> t.act(seat, move, t.log.size, now(), "timer")
            }
        }

    /** Takes the place this account was invited to. */
    suspend fun join(client: HappierClient, table: TableItem): TableItem.Change =
        client.tables.server.op(table.id, ServerTables.body("join"))

    /** Takes the place a table link invites to: the server's table, which the server knows this account was invited to. */
    suspend fun joinByLink(client: HappierClient, link: TableLinks.Link): TableItem.Change {
        // Only links to server tables can be joined; a link to a chat-held table throws.
        if (link.session != TableLinks.SERVER) error("this table is held in a chat, not on the server")
        val r = client.tables.server.op(link.table, ServerTables.body("join"))
        // A refusal becomes an exception with the server's code, unlike join, which returns it.
        if (r is TableItem.Change.Refused) error("the table did not take you: ${r.code}")
        return r
    }
}
