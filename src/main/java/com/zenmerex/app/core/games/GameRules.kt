/*
 * Replays a stored list of move ids for chess or draughts from the start position. Each id is
 * matched against the current legal moves, applied, and its position key and position are
 * recorded. The run stops at the first id that matches no legal move or that comes once the game
 * has ended. The growing key list goes to each game's `end` check, together with the current state
 * and its legal moves.
 */
package com.zenmerex.app.core.games

// GameRules — pure game logic shared by every [Side]-based game: turning a stored move list into a [Replay].
internal object GameRules {
    // Replay a stored game, id by id, in order. The first id that isn't a legal move (or comes after the end) sets brokenAt.
    fun replay(kind: GameKind, ids: List<String>): Replay = when (kind) {
        GameKind.Chess -> chess(ids)
        GameKind.Draughts -> draughts(ids)
    }

    private fun chessMove(s: Chess.State, m: Chess.Move, text: String): GameMove {
        val taken = when {
            // The pawn taken en passant is not on the landing square; it sits 8 indices away, with
            // the sign flipped by whose turn it is.
            m.enPassant -> listOf(m.to - if (s.turn == 'w') 8 else -8)
            m.captured != null -> listOf(m.to)
            else -> emptyList()
        }
        return GameMove(Chess.uci(m), text, listOf(m.from, m.to), taken, m.promotion, text.endsWith('+') || text.endsWith('#'))
    }

    private fun chessPosition(s: Chess.State): GamePosition {
        // A king square is only reported while in check; if the king is missing, indexOf's -1
        // becomes null.
        val inCheck = if (Chess.inCheck(s)) s.board.indexOf(if (s.turn == 'w') 'K' else 'k').takeIf { it >= 0 } else null
        return GamePosition(s.board, Side.ofColor(s.turn)!!, inCheck)
    }

    private fun chess(ids: List<String>): Replay {
        var s = Chess.start()
        var legal = Chess.legal(s)
        val keys = arrayListOf(Chess.key(s, legal))
        // `positions` starts with the opening position, so it always holds one more entry than
        // `played`.
        val positions = arrayListOf(chessPosition(s))
        val played = ArrayList<GameMove>()
        var brokenAt: Int? = null
        for ((i, id) in ids.withIndex()) {
            val m = legal.firstOrNull { Chess.uci(it) == id }
            // Testing `end` before applying rejects any id after a finished game, and `break`
            // leaves the later ids unread.
            if (m == null || Chess.end(s, keys, legal) != null) { brokenAt = i; break }
            val next = Chess.apply(s, m)
            val nextLegal = Chess.legal(next)
            // `san` is given the resulting state and its legal moves, and chessMove derives the
            // check flag from a trailing '+' or '#' in that text.
            played.add(chessMove(s, m, Chess.san(s, m, legal, next to nextLegal)))
            s = next; legal = nextLegal
            keys.add(Chess.key(s, legal))
            positions.add(chessPosition(s))
        }
        val end = Chess.end(s, keys, legal)
        // Once the game has ended, no moves are offered.
        val moves = if (end != null) emptyList() else legal.map { chessMove(s, it, Chess.san(s, it, legal)) }
        return Replay(GameKind.Chess, positions, played, moves, end?.let { GameEnd(Side.ofColor(it.winner), it.reason) }, brokenAt)
    }

    private fun draughtsMove(m: Draughts.Move): GameMove =
        GameMove(Draughts.notation(m), Draughts.notation(m), m.path, m.captured)

    private fun draughts(ids: List<String>): Replay {
        var s = Draughts.start()
        var legal = Draughts.legal(s)
        val keys = arrayListOf(Draughts.key(s))
        // The draughts start position is recorded as White to move, while later positions take the
        // side from `s.turn`.
        val positions = arrayListOf(GamePosition(s.board, Side.White))
        val played = ArrayList<GameMove>()
        var brokenAt: Int? = null
        for ((i, id) in ids.withIndex()) {
            val m = legal.firstOrNull { Draughts.notation(it) == id }
            if (m == null || Draughts.end(s, keys, legal) != null) { brokenAt = i; break }
            played.add(draughtsMove(m))
            s = Draughts.apply(s, m); legal = Draughts.legal(s)
            keys.add(Draughts.key(s))
            positions.add(GamePosition(s.board, Side.ofColor(s.turn)!!))
        }
        val end = Draughts.end(s, keys, legal)
        val moves = if (end != null) emptyList() else legal.map(::draughtsMove)
        return Replay(GameKind.Draughts, positions, played, moves, end?.let { GameEnd(Side.ofColor(it.winner), it.reason) }, brokenAt)
    }
}
