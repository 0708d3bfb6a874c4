/*
 * Checks moves at game tables. A two-person chess table accepts only the legal move of the seat
 * whose turn it is, and only when made against the current move count. A game against an assistant
 * refuses moves for the assistant's side. act and play return Refused with a code, or Done with
 * the new state.
 */
package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.games.GameChange
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull

class TableMovesTest {
    /**
     * A human seat in the JSON form the table reads; only the host's seat carries host.
     */
    private fun seat(person: String, host: Boolean = false) = JsonObject(buildMap {
        put("kind", JsonPrimitive("human"))
        put("person", JsonPrimitive(person))
        put("name", JsonPrimitive(person))
        if (host) put("host", JsonPrimitive(true))
    })

    @Test
    fun chessTableWithAFriendTakesLegalMovesInTurnAndRefusesTheRest() {
        val t = assertNotNull(TableItem.new_("t1", TableRules.Kind.Chess, listOf(seat("me", host = true), seat("friend")), "server", 1L))
        // The third argument must match the number of moves already made. Seat 1 moving first, an
        // illegal move and a move sent with 0 after one move are each refused with their own code.
        assertEquals("not_your_turn", (t.act(1, "e7e5", 0, 2L) as TableItem.Change.Refused).code)
        assertEquals("illegal_move", (t.act(0, "e2e5", 0, 2L) as TableItem.Change.Refused).code)
        val moved = assertIs<TableItem.Change.Done>(t.act(0, "e2e4", 0, 2L)).table
        assertEquals("stale", (moved.act(1, "e7e5", 0, 3L) as TableItem.Change.Refused).code)
        val answered = assertIs<TableItem.Change.Done>(moved.act(1, "e7e5", 1, 3L)).table
        assertEquals(listOf("e2e4", "e7e5"), assertNotNull(answered.asBoardGameOf(0)).moves.map { it.m })
    }

    @Test
    fun aTableNeedsTheSeatCountItsGameAllows() {
        // Three seats at chess give null instead of a table.
        assertEquals(null, TableItem.new_("t2", TableRules.Kind.Chess, listOf(seat("a"), seat("b"), seat("c")), "server", 1L))
    }

    @Test
    fun gameAgainstAnAssistantRefusesTheAssistantsMoveFromTheHumanSide() {
        val g = GameItem.new("g1", GameKind.Chess, GamePlayer.human("me"), GamePlayer.assistant("m/a", "Ann"), 1L)
        // The human holds White, so a Black move is refused. After White's move, the turn is
        // Black's.
        assertEquals("not_your_turn", (g.play(Side.Black, "e7e5", 0, 2L) as GameChange.Refused).code)
        val done = assertIs<GameChange.Done>(g.play(Side.White, "e2e4", 0, 2L)).game
        assertEquals(Side.Black, done.replay().last.turn)
    }
}
