/*
 * Tests the rules of chess, draughts, durak and twenty-one. Chess move generation is checked with
 * perft counts. GameRules.replay is checked through its end, played and brokenAt results. The
 * table games are pure state functions that return null for a refused step.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TwentyOne
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GameRulesTest {
    @Test
    fun chessMoveGenerationMatchesKnownCounts() {
        // perft counts the positions reached at a given depth: 8902 after three plies from the
        // start.
        assertEquals(8902L, Chess.perft(Chess.start(), 3))
        // "Kiwipete": castling, en passant and promotions in one position.
        val kiwipete = Chess.parseFen("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1")!!
        assertEquals(2039L, Chess.perft(kiwipete, 2))
    }

    @Test
    fun chessReplayEndsInMateAndRejectsMovesAfterIt() {
        // Fool's mate: Black's queen reaches h4 with mate after four plies.
        val mate = GameRules.replay(GameKind.Chess, listOf("f2f3", "e7e5", "g2g4", "d8h4"))
        assertEquals("checkmate", mate.end?.reason)
        assertEquals(Side.Black, mate.end?.winner)
        assertTrue(mate.played.last().check)
        assertNull(mate.brokenAt)
        val past = GameRules.replay(GameKind.Chess, listOf("f2f3", "e7e5", "g2g4", "d8h4", "a2a3"))
        // brokenAt is the index of the first move that cannot be played: index 4, after mate, and
        // index 1 for a repeated e2e4 whose start square is now empty.
        assertEquals(4, past.brokenAt)
        assertEquals(1, GameRules.replay(GameKind.Chess, listOf("e2e4", "e2e4")).brokenAt)
    }

    @Test
    fun chessEnPassantTakesThePawnBesideTheLandingSquare() {
        // The pawn on e5 takes on d6, and the pawn removed stands on d5, not on the landing
        // square.
        val r = GameRules.replay(GameKind.Chess, listOf("e2e4", "a7a6", "e4e5", "d7d5", "e5d6"))
        assertNull(r.brokenAt)
        val ep = r.played.last()
        assertEquals(listOf(Chess.squareOf("d5")), ep.captured)
    }

    @Test
    fun draughtsCaptureIsCompulsory() {
        val start = Draughts.start()
        // The start position offers seven moves.
        assertEquals(7, Draughts.legal(start).size)
        // After c3-d4 and f6-e5, White must capture, so every offered move captures and a quiet
        // a3-b4 breaks the replay at index 2.
        val r = GameRules.replay(GameKind.Draughts, listOf("c3-d4", "f6-e5"))
        assertNull(r.brokenAt)
        assertTrue(r.moves.isNotEmpty())
        assertTrue(r.moves.all { it.captured.isNotEmpty() }, "only captures may be offered")
        assertEquals(2, GameRules.replay(GameKind.Draughts, listOf("c3-d4", "f6-e5", "a3-b4")).brokenAt)
    }

    @Test
    fun durakOnlyHigherSameSuitOrTrumpBeats() {
        val att = "7H"
        // With spades as trump against 7H: a higher heart beats it, a lower heart does not, any
        // spade does, and an off-suit club does not.
        assertTrue(Durak.beats("9H", att, 'S'))
        assertFalse(Durak.beats("6H", att, 'S'))
        assertTrue(Durak.beats("6S", att, 'S'))
        assertFalse(Durak.beats("AC", att, 'S'))
    }

    @Test
    fun twentyOneBustSeatLosesTheSet() {
        var s = TwentyOne.applyHands(TwentyOne.start(TwentyOne.Options(), 2)) { List(4) { "??" } }!!
        // Seat 0 draws a 10 and ends its turn, so a further draw by seat 0 is refused with null.
        s = TwentyOne.act(TwentyOne.applyCard(s, 0, 10)!!, 0, TwentyOne.Action.EndTurn)!!
        assertNull(TwentyOne.applyCard(s, 0, 5), "seat 0 drew out of turn")
        // Seat 1 has 5 and ends its turn. Seat 0 then reaches exactly 20, and the turn passes to
        // seat 1 without an EndTurn.
        s = TwentyOne.act(TwentyOne.applyCard(s, 1, 5)!!, 1, TwentyOne.Action.EndTurn)!!
        s = TwentyOne.applyCard(s, 0, 10)!!          // exactly 20: seat 0 stands by itself
        assertEquals(1, s.turn)
        // Seat 1 reaches 15 and ends its turn. With seat 0 standing, the turn returns to seat 1,
        // which draws to 25.
        s = TwentyOne.act(TwentyOne.applyCard(s, 1, 10)!!, 1, TwentyOne.Action.EndTurn)!!
        s = TwentyOne.applyCard(s, 1, 10)!!          // 25 is allowed during the turn...
        assertTrue(s.sets.isEmpty())
        s = TwentyOne.act(s, 1, TwentyOne.Action.EndTurn)!!   // ...and busts when it ends
        assertEquals(0, s.sets.single().winner)
        // score counts the sets won by each seat.
        assertEquals(listOf(1, 0), s.score)
        // A whole setsToWin is accepted, and a fractional one makes options return null.
        assertNotNull(TwentyOne.options(mapOf("setsToWin" to 5)))
        assertNull(TwentyOne.options(mapOf("setsToWin" to 2.5)))
    }
}
