package com.zenmerex.app.core.games

/** Pure checkers (draughts) rules: 8×8, dark squares only, men move
 *  forward and capture backward; capturing is mandatory; kings move and capture
 *  any number of squares. Multi-jumps are mandatory and may branch — apply a
 *  full capture *path* as one move so callers never make partial choices.
 *
 *  Squares are playable indices 0..63 (0 = a1 … 63 = h8) on dark squares
 *  where (file+rank) is even. Board chars: '.', 'w'/'b' men, 'W'/'B' kings.
 *  Coordinates are reused from [Chess] (same 8×8 grid).
 */
object Draughts {

    data class State(
        val board: CharArray,
        val turn: Char,                 // 'w' or 'b'
        val quiet: Int = 0,             // consecutive non-capturing king moves
    ) {
        override fun equals(other: Any?): Boolean =
            other is State && board.contentEquals(other.board) && turn == other.turn && quiet == other.quiet
        /**
         * Hash leaves out quiet; equal states still hash equally, and states differing only in
         * quiet just collide.
         */
        override fun hashCode(): Int = board.contentHashCode() * 31 + turn.hashCode()
    }

    data class Move(
        val path: List<Int>,            // [from, land1, …, to]
        val captured: List<Int>,
        val crowns: Boolean,
        val king: Boolean,
    ) {
        val from get() = path.first()
        val to get() = path.last()
    }

    const val EMPTY = '.'
    const val QUIET_DRAW = 30           // plies of king-only shuffling before a draw

    private const val FILES = "abcdefgh"
    private val DIRS = arrayOf(1 to 1, -1 to 1, 1 to -1, -1 to -1)

    /**
     * Example: square 10 is file index 2, rank 1, giving "c2".
     */
    fun squareName(sq: Int): String = "" + FILES[sq % 8] + (sq / 8 + 1)
    /** One diagonal step from [sq]; −1 off the board. */
    private fun step(sq: Int, df: Int, dr: Int) = Chess.step(sq, df, dr)

    private fun colorOf(p: Char): Char? = if (p == EMPTY) null else p.lowercaseChar()
    private fun isKing(p: Char) = p == 'W' || p == 'B'
    private fun other(c: Char) = if (c == 'w') 'b' else 'w'
    private fun lastRank(c: Char) = if (c == 'w') 7 else 0

    /**
     * Example: a1 (0) and b2 (9) are dark; b1 (1) is light.
     */
    fun isDark(sq: Int) = (sq % 8 + sq / 8) % 2 == 0

    fun start(): State {
        val b = CharArray(64) { EMPTY }
        for (sq in 0 until 64) {
            if (!isDark(sq)) continue
            val r = sq / 8
            // Ranks 0–2 hold white men and 5–7 black, twelve each.
            if (r <= 2) b[sq] = 'w'
            if (r >= 5) b[sq] = 'b'
        }
        return State(b, 'w')
    }

    /** Parse `"W:a1,c3/B:b8"` → the side listed first is to move; K-prefix = king. */
    fun parse(text: String): State? {
        val m = Regex("^([WB]):(.*)/([WB]):(.*)$").find(text.trim()) ?: return null
        val (s1, l1, s2, l2) = m.destructured
        // The same side listed twice is rejected.
        if (s1 == s2) return null
        val b = CharArray(64) { EMPTY }
        val first = if (s1 == "W") 'w' else 'b'
        // put fails on an occupied square, so overlapping lists yield null; quiet restarts at 0.
        return if (put(b, first, l1) && put(b, other(first), l2)) State(b, first, 0) else null
    }

    /**
     * The side to move is written first, so parse(text(s)) keeps the turn but resets quiet.
     */
    fun text(s: State): String {
        val first = s.turn
        return "${first.uppercaseChar()}:${textSide(s, first)}/${other(first).uppercaseChar()}:${textSide(s, other(first))}"
    }

    /** All legal moves. If any capture exists the set is captures only. */
    fun legal(s: State): List<Move> {
        val c = s.turn
        val captures = ArrayList<Move>()
        for (sq in 0 until 64) if (colorOf(s.board[sq]) == c) captures += capturesFrom(s.board, sq)
        // Captures with identical notation are collapsed, keeping the first one found.
        if (captures.isNotEmpty()) return captures.distinctBy { notation(it) }
        val out = ArrayList<Move>()
        val forward = if (c == 'w') 1 else -1
        for (from in 0 until 64) {
            val p = s.board[from]
            if (colorOf(p) != c) continue
            for ((df, dr) in DIRS) {
                if (isKing(p)) {
                    var to = step(from, df, dr)
                    while (to >= 0 && s.board[to] == EMPTY) {
                        out += Move(listOf(from, to), emptyList(), crowns = false, king = true)
                        to = step(to, df, dr)
                    }
                } else if (dr == forward) {
                    val to = step(from, df, dr)
                    if (to >= 0 && s.board[to] == EMPTY) {
                        out += Move(listOf(from, to), emptyList(), crowns = to / 8 == lastRank(c), king = false)
                    }
                }
            }
        }
        return out
    }

    /** Human notation: `c3-d4` for quiet moves, `c3:e5` (or `c3:e5:g7`) for captures. */
    fun notation(m: Move): String {
        val sep = if (m.captured.isNotEmpty()) ":" else "-"
        return m.path.joinToString(sep) { squareName(it) }
    }

    // ---- jumps ---------------------------------------------------------

    /** A jump over [over] with its possible landing squares [lands]. */
    private class Take(val over: Int, val lands: List<Int>)

    private fun capturesFrom(board: CharArray, from: Int): List<Move> {
        val p = board[from]
        /**
         * from always holds a piece here, because legal calls this only for the side to move.
         */
        val c = colorOf(p)!!
        val out = ArrayList<Move>()
        capturesFromWalk(out, p, board, from, c, from, isKing(p), false, listOf(from), emptyList())
        return out
    }

    private fun capturesFromWalk(
        out: ArrayList<Move>, p: Char, board: CharArray, from: Int, c: Char,
        at: Int, king: Boolean, crowned: Boolean, path: List<Int>, taken: List<Int>,
    ) {
        val here = jumpsFrom(board, from, c, at, king, taken)
        if (here.isEmpty()) {
            // Only a path with at least one capture is recorded; king reports the piece before any
            // crowning.
            if (taken.isNotEmpty()) out += Move(path, taken, crowned, isKing(p))
            return
        }
        for (t in here) {
            val next = taken + t.over
            // Prefer landing squares from which the jump can continue.
            val onward = t.lands.filter { jumpsFrom(board, from, c, it, becomes(king, c, it), next).isNotEmpty() }
            for (land in onward.ifEmpty { t.lands }) {
                capturesFromWalk(out, p, board, from, c, land, becomes(king, c, land),
                    crowned || (!king && becomes(king, c, land)), path + land, next)
            }
        }
    }

    private fun becomes(king: Boolean, c: Char, land: Int) = king || land / 8 == lastRank(c)

    /** Distinct enemy pieces reachable by one jump from [at], with landing options.
     *  Squares being traversed must be empty; the captured square must hold an
     *  un-taken enemy piece; there must be at least one empty landing square. */
    private fun jumpsFrom(board: CharArray, from: Int, c: Char, at: Int,
                          king: Boolean, taken: List<Int>): List<Take> {
        val found = ArrayList<Take>()
        // The mover has left its origin, so that square counts as empty and a path may cross it.
        fun free(sq: Int) = sq == from || board[sq] == EMPTY
        fun enemyAt(sq: Int): Boolean {
            // Taken pieces stay on the board until apply; they cannot be taken twice and block
            // further travel.
            if (board[sq] == EMPTY || sq == from) return false
            val ch = colorOf(board[sq]); return ch != null && ch == other(c) && sq !in taken
        }
        for ((df, dr) in DIRS) {
            if (!king) {
                val over = step(at, df, dr)
                val land = if (over >= 0) step(over, df, dr) else -1
                // Men capture in all four directions, backward included.
                if (land >= 0 && enemyAt(over) && free(land)) found += Take(over, listOf(land))
            } else {
                var sq = step(at, df, dr)
                while (sq >= 0 && free(sq)) sq = step(sq, df, dr)
                // The first occupied square must be an un-taken enemy; an own piece, a taken piece
                // or the edge ends this direction.
                if (sq < 0 || !enemyAt(sq)) continue
                val lands = ArrayList<Int>()
                var land = step(sq, df, dr)
                while (land >= 0 && free(land)) { lands += land; land = step(land, df, dr) }
                if (lands.isNotEmpty()) found += Take(sq, lands)
            }
        }
        return found
    }

    // ---- applying & ending --------------------------------------------

    fun apply(s: State, m: Move): State {
        val b = s.board.copyOf()
        val p = b[m.from]
        // m must come from legal(s); an empty from-square throws here.
        val c = colorOf(p)!!
        b[m.from] = EMPTY
        for (sq in m.captured) b[sq] = EMPTY
        b[m.to] = if (isKing(p) || m.crowns) c.uppercaseChar() else c
        // Only non-capturing king moves extend quiet; any man move or capture resets it to 0.
        return State(b, other(c), if (m.captured.isEmpty() && isKing(p)) s.quiet + 1 else 0)
    }

    /**
     * The key omits quiet, so repeats match regardless of the quiet count.
     */
    fun key(s: State): String = text(s)

    /** Terminal result, or null while play continues. A player with no pieces or
     *  no legal moves loses; [QUIET_DRAW] kings-only plies or three repeats are
     *  a draw. Pass the already-generated [legal] moves to avoid recomputing. */
    fun end(s: State, keys: List<String>, legal: List<Move> = legal(s)): Chess.End? {
        // Having no pieces is checked before having no moves; either way the side to move loses.
        if (s.board.none { colorOf(it) == s.turn }) return Chess.End(other(s.turn), "no-pieces")
        if (legal.isEmpty()) return Chess.End(other(s.turn), "no-moves")
        if (s.quiet >= QUIET_DRAW) return Chess.End(null, "kings-only")
        val k = key(s)
        if (keys.count { it == k } >= 3) return Chess.End(null, "threefold")
        return null
    }

    /** Leaf count to [depth] — draught-move-generation cross-check. */
    fun perft(s: State, depth: Int): Long {
        if (depth == 0) return 1
        val moves = legal(s)
        // At depth 1 the moves are counted without being applied.
        if (depth == 1) return moves.size.toLong()
        var n = 0L
        for (m in moves) n += perft(apply(s, m), depth - 1)
        return n
    }

    // ---- shared helpers ------------------------------------------------

    /** Place a comma list like `c3,Ke5` for [color]; first char K = king. */
    private fun put(b: CharArray, color: Char, list: String): Boolean {
        // Blank entries are dropped, so an empty list places no pieces and still succeeds.
        val raws = list.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (raw in raws) {
            val king = raw.startsWith('K')
            val sq = Chess.squareOf(if (king) raw.drop(1) else raw)
            if (sq < 0 || !isDark(sq) || b[sq] != EMPTY) return false
            b[sq] = if (king) color.uppercaseChar() else color
        }
        return true
    }

    private fun textSide(s: State, c: Char) =
        (0 until 64).filter { colorOf(s.board[it]) == c }
            .joinToString(",") { (if (isKing(s.board[it])) "K" else "") + squareName(it) }
}
