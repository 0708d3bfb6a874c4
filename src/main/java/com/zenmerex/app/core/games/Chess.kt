package com.zenmerex.app.core.games

/**
 * The chess rules: FEN, move generation, notation and the end of a game.
 *
 * Repetition is evaluated against `key()`, not against the FEN (which
 * carries the move counters and would never repeat).
 */
object Chess {

    const val START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

    /** Board index is 0 = a1 … 63 = h8, so `index / 8` is the rank. */
    data class State(
        val board: CharArray,   // 64 cells; uppercase = white, lowercase = black, '.' = empty
        val turn: Char,         // 'w' | 'b'
        val castling: String,   // subset of "KQkq", in that order
        val ep: Int,            // index of the en-passant target square, or -1
        val halfmove: Int,      // since the last capture or pawn move
        val fullmove: Int,
    ) {
        /**
         * Arrays compare by reference in a data class, so the board is compared by content here.
         */
        override fun equals(other: Any?) = other is State &&
            board.contentEquals(other.board) && turn == other.turn &&
            castling == other.castling && ep == other.ep &&
            halfmove == other.halfmove && fullmove == other.fullmove
        /**
         * Only the board and turn are hashed. States that are equal always share them, so this
         * stays consistent with equals.
         */
        override fun hashCode() = board.contentHashCode() * 31 + turn.hashCode()
    }

    data class Move(
        val from: Int,
        val to: Int,
        val piece: Char,
        val captured: Char? = null,
        val promotion: Char? = null,
        val castle: Char? = null,      // 'K' | 'Q' — the rook has moved too
        val enPassant: Boolean = false,
        val double: Boolean = false,   // a two-square pawn push
    )

    data class End(val winner: Char?, val reason: String)

    const val EMPTY = '.'

    /**
     * Expects 0..63. A negative square throws on the file lookup, so callers check ep >= 0 first.
     */
    fun squareName(sq: Int) = "${"abcdefgh"[sq % 8]}${sq / 8 + 1}"

    fun squareOf(name: String): Int {
        if (name.length != 2 || name[0] !in 'a'..'h' || name[1] !in '1'..'8') return -1
        // "e4" gives 3 * 8 + 4 = 28.
        return (name[1] - '1') * 8 + (name[0] - 'a')
    }

    private fun colorOf(p: Char): Char? = when {
        p == EMPTY -> null
        p.isUpperCase() -> 'w'
        else -> 'b'
    }

    private fun other(c: Char) = if (c == 'w') 'b' else 'w'

    /** A piece of the given color — uppercase white, lowercase black. */
    private fun piece(c: Char, type: Char) = if (c == 'w') type else type.lowercaseChar()

    // ----------------------------------------------------------- parsing

    fun parseFen(fen: String): State? {
        // Only the first four fields are required. The move counters default to 0 and 1 when
        // missing or not numbers.
        val parts = fen.trim().split(Regex("\\s+"))
        if (parts.size < 4) return null
        val rows = parts[0].split('/')
        if (rows.size != 8) return null
        val board = CharArray(64) { EMPTY }
        for ((ranksFromTop, rank) in rows.withIndex()) {
            var file = 0
            for (c in rank) {
                if (c in '1'..'8') {
                    file += c - '0'
                } else {
                    // A piece past the h-file is rejected here. Digit runs that overshoot are
                    // caught by the file count check.
                    if (c !in "pnbrqkPNBRQK" || file > 7) return null
                    board[(7 - ranksFromTop) * 8 + file] = c
                    file++
                }
            }
            if (file != 8) return null
        }
        val turn = when (parts[1]) {
            "w" -> 'w'; "b" -> 'b'; else -> return null
        }
        // Rights are rebuilt in "KQkq" order, which drops duplicates and unknown letters.
        val castling = if (parts[2] == "-") "" else "KQkq".filter { it in parts[2] }
        // An unparseable en-passant field rejects the whole FEN.
        val ep = if (parts[3] == "-") -1 else squareOf(parts[3]).takeIf { it >= 0 } ?: return null
        return State(board, turn, castling, ep,
            parts.getOrNull(4)?.toIntOrNull() ?: 0,
            parts.getOrNull(5)?.toIntOrNull() ?: 1)
    }

    fun toFen(s: State): String {
        val rows = (7 downTo 0).map { rank ->
            buildString {
                var empty = 0
                for (file in 0..7) {
                    val p = s.board[rank * 8 + file]
                    if (p == EMPTY) { empty++; continue }
                    if (empty > 0) { append(empty); empty = 0 }
                    append(p)
                }
                if (empty > 0) append(empty)
            }
        }.joinToString("/")
        return "$rows ${s.turn} ${s.castling.ifEmpty { "-" }} " +
            "${if (s.ep >= 0) squareName(s.ep) else "-"} ${s.halfmove} ${s.fullmove}"
    }

    /**
     * START_FEN parses, so the non-null assertion holds.
     */
    fun start(): State = parseFen(START_FEN)!!

    // ------------------------------------------------------------ moves

    /** Steps from [sq] by (df files, dr ranks), or -1 off the board. */
    fun step(sq: Int, df: Int, dr: Int): Int {
        val f = sq % 8 + df
        val r = sq / 8 + dr
        // Bounds are checked on file and rank separately, so h1 plus one file is off the board,
        // not a2.
        return if (f !in 0..7 || r !in 0..7) -1 else r * 8 + f
    }

    fun attacked(board: CharArray, sq: Int, by: Char): Boolean {
        // A pawn of [by] attacks from one rank behind the square, as [by] sees it.
        val dir = if (by == 'w') -1 else 1
        for (df in intArrayOf(-1, 1)) {
            val s = step(sq, df, dir)
            if (s >= 0 && board[s] == piece(by, 'P')) return true
        }
        for ((df, dr) in KNIGHT) {
            val s = step(sq, df, dr)
            if (s >= 0 && board[s] == piece(by, 'N')) return true
        }
        for ((df, dr) in KING) {
            val s = step(sq, df, dr)
            if (s >= 0 && board[s] == piece(by, 'K')) return true
        }
        return attackedSlide(sq, board, by, DIAGONAL, "BQ") ||
            attackedSlide(sq, board, by, STRAIGHT, "RQ")
    }

    fun inCheck(s: State, c: Char = s.turn): Boolean {
        val k = s.board.indexOf(piece(c, 'K'))
        // With no king of that colour on the board, the side is never in check.
        return k >= 0 && attacked(s.board, k, other(c))
    }

    /** Every legal move for the side to play. */
    fun legal(s: State): List<Move> =
        pseudoMoves(s).filter { m -> !inCheck(apply(s, m), s.turn) }

    fun apply(s: State, m: Move): State {
        val b = s.board.copyOf()
        val c = s.turn
        b[m.from] = EMPTY
        b[m.to] = piece(c, m.promotion ?: m.piece)
        // The captured pawn stands one rank behind the target square, as the mover sees it: white
        // taking on e6 (44) empties e5 (36).
        if (m.enPassant) b[m.to - if (c == 'w') 8 else -8] = EMPTY
        // Kingside, the king lands on g1 (6), so the rook goes from h1 (7) to f1 (5). Queenside,
        // the king lands on c1 (2), so the rook goes from a1 (0) to d1 (3).
        if (m.castle == 'K') { b[m.to + 1] = EMPTY; b[m.to - 1] = piece(c, 'R') }
        if (m.castle == 'Q') { b[m.to - 2] = EMPTY; b[m.to + 1] = piece(c, 'R') }

        // A king or rook moving (or being captured on) loses its rights.
        val gone = (RIGHTS_OF[m.from] ?: "") + (RIGHTS_OF[m.to] ?: "")
        // Looking up the destination as well as the origin also clears the rights when a rook is
        // captured on its home corner.
        val castling = s.castling.filter { it !in gone }
        // The en-passant target is the square that was skipped, e.g. e2 (12) to e4 (28) gives 20
        // (e3).
        val ep = if (m.double) (m.from + m.to) / 2 else -1
        // Move.piece and Move.captured hold uppercase types for both colours, so 'P' matches black
        // pawns too.
        val halfmove = if (m.piece == 'P' || m.captured != null) 0 else s.halfmove + 1
        // The full-move number rises only after black's move.
        val fullmove = if (c == 'b') s.fullmove + 1 else s.fullmove
        return State(b, other(c), castling, ep, halfmove, fullmove)
    }

    // ---------------------------------------------------- notation / keys

    /** UCI coordinate notation: "e2e4", "e7e8q". */
    fun uci(m: Move) =
        "${squareName(m.from)}${squareName(m.to)}${m.promotion?.lowercaseChar() ?: ""}"

    /**
     * Standard algebraic notation. Disambiguation is by file, then rank,
     * then both.
     */
    fun san(s: State, m: Move, legal: List<Move> = legal(s), after: Pair<State, List<Move>>? = null): String {
        val body = when {
            m.castle != null -> if (m.castle == 'K') "O-O" else "O-O-O"
            else -> {
                val to = squareName(m.to)
                if (m.piece == 'P') {
                    // A pawn capture always names the file it left, e.g. "exd5".
                    val capture = if (m.captured != null) "${"abcdefgh"[m.from % 8]}x" else ""
                    "$capture$to${m.promotion?.let { "=$it" } ?: ""}"
                } else {
                    val sameType = legal.filter {
                        it.piece == m.piece && it.to == m.to && it.from != m.from
                    }
                    val disambig = when {
                        sameType.isEmpty() -> ""
                        // Two knights on b1 and f1 both reaching d2 give "Nbd2". Rooks on a1 and
                        // a5 reaching a3 share a file, so the rank is used: "R1a3".
                        sameType.all { it.from % 8 != m.from % 8 } -> "${"abcdefgh"[m.from % 8]}"
                        sameType.all { it.from / 8 != m.from / 8 } -> "${m.from / 8 + 1}"
                        else -> squareName(m.from)
                    }
                    "${m.piece}$disambig${if (m.captured != null) "x" else ""}$to"
                }
            }
        }
        val next = after?.first ?: apply(s, m)
        // [after] lets a caller pass the next state and its legal moves instead of computing them
        // again. Check with no reply is mate.
        return if (inCheck(next)) body + (if ((after?.second ?: legal(next)).isNotEmpty()) "+" else "#")
        else body
    }

    /**
     * The repetition key: position, who is to move, the castling rights,
     * and the en-passant square *only when it could actually be played*.
     */
    fun key(s: State, legal: List<Move> = legal(s)): String {
        // [legal] must be the moves of [s]. The square enters the key only when some capture
        // actually uses it, so a double push that nobody can answer still repeats.
        val epLegal = legal.any { it.enPassant }
        val fen = toFen(s).split(' ').take(3).joinToString(" ")
        // squareName only runs when an en-passant move exists, so ep is then a real square.
        return "$fen ${if (epLegal) squareName(s.ep) else "-"}"
    }

    /**
     * Kings plus at most one minor piece in all, or kings plus bishops
     * that all stand on one square colour — a dead draw.
     */
    fun insufficientMaterial(board: CharArray): Boolean {
        val minors = board.indices.mapNotNull { sq ->
            when (board[sq].uppercaseChar()) {
                EMPTY.uppercaseChar(), 'K' -> null
                'B', 'N' -> board[sq].uppercaseChar() to sq
                else -> return false  // any pawn, rook or queen can still mate
            }
        }
        // Zero minors means bare kings.
        if (minors.size <= 1) return true
        // Bishops all on squares of the same colour can never give mate either.
        return minors.all { it.first == 'B' } && minors.map { (it.second / 8 + it.second % 8) % 2 }.toSet().size == 1
    }

    /** The result of [s], or null while the game is still live. */
    fun end(s: State, keys: List<String>, legal: List<Move> = legal(s)): End? = when {
        // Mate and stalemate are tested first, so a mate on the hundredth quiet ply still wins.
        legal.isEmpty() ->
            if (inCheck(s)) End(other(s.turn), "checkmate") else End(null, "stalemate")
        insufficientMaterial(s.board) -> End(null, "material")
        s.halfmove >= 100 -> End(null, "fifty")   // 100 plies = 50 moves of nothing
        // Only entries of [keys] are counted, so the current position counts only if the caller
        // has already added its key.
        keys.count { it == key(s, legal) } >= 3 -> End(null, "threefold")
        else -> null
    }

    // ------------------------------------------------------- move counting

    /** The number of leaf positions [depth] plies below [s]. */
    fun perft(s: State, depth: Int): Long {
        if (depth == 0) return 1
        val moves = legal(s)
        // At depth 1 the moves are counted without applying them.
        if (depth == 1) return moves.size.toLong()
        return moves.sumOf { perft(apply(s, it), depth - 1) }
    }

    // --------------------------------------------------------- internals

    /** The castling rights each square's piece carries with it. */
    private val RIGHTS_OF = mapOf(
        0 to "Q", 7 to "K", 4 to "KQ",      // a1, h1, e1 — white
        56 to "q", 63 to "k", 60 to "kq",   // a8, h8, e8 — black
    )

    /** (file, rank) steps. */
    private val KNIGHT = arrayOf(
        1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2,
    )
    private val KING = arrayOf(1 to 0, 1 to 1, 0 to 1, -1 to 1, -1 to 0, -1 to -1, 0 to -1, 1 to -1)
    private val DIAGONAL = arrayOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    private val STRAIGHT = arrayOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val QUEEN = DIAGONAL + STRAIGHT

    /** Whether the first piece along any of [dirs] is a [by] piece of one of [types]. */
    private fun attackedSlide(sq: Int, board: CharArray, by: Char, dirs: Array<Pair<Int, Int>>, types: String): Boolean {
        for ((df, dr) in dirs) {
            var s = step(sq, df, dr)
            while (s >= 0) {
                val p = board[s]
                if (p != EMPTY) {
                    if (colorOf(p) == by && p.uppercaseChar() in types) return true
                    break
                }
                s = step(s, df, dr)
            }
        }
        return false
    }

    /** Pseudo-legal: the rules of movement, but possibly leaving the king in check. */
    private fun pseudoMoves(s: State): List<Move> {
        val out = ArrayList<Move>(48)
        val c = s.turn
        val b = s.board
        for (from in 0..63) {
            val p = b[from]
            if (p == EMPTY || colorOf(p) != c) continue
            val type = p.uppercaseChar()
            if (type == 'P') {
                val dir = if (c == 'w') 1 else -1
                val promoRank = if (c == 'w') 7 else 0
                val startRank = if (c == 'w') 1 else 6
                // One square forward, and two from the starting rank.
                val one = step(from, 0, dir)
                if (one >= 0 && b[one] == EMPTY) {
                    pseudoMovesPush(promoRank, out, from, one, captured = null)
                    val two = step(from, 0, 2 * dir)
                    // This test sits inside the one-square test, so a blocked pawn never jumps.
                    if (from / 8 == startRank && two >= 0 && b[two] == EMPTY) {
                        out.add(Move(from, two, 'P', double = true))
                    }
                }
                // Diagonal captures, en passant included.
                for (df in intArrayOf(-1, 1)) {
                    val to = step(from, df, dir)
                    if (to < 0) continue
                    val target = b[to]
                    if (target != EMPTY && colorOf(target) != c) {
                        pseudoMovesPush(promoRank, out, from, to, captured = target.uppercaseChar())
                    } else if (target == EMPTY && to == s.ep) {
                        out.add(Move(from, to, 'P', captured = 'P', enPassant = true))
                    }
                }
                continue
            }
            // A run of squares in the given directions until the board edge or a piece.
            fun slide(dirs: Array<Pair<Int, Int>>) {
                for ((df, dr) in dirs) {
                    var to = step(from, df, dr)
                    while (to >= 0) {
                        val target = b[to]
                        if (target == EMPTY) {
                            out.add(Move(from, to, type))
                            to = step(to, df, dr)
                            continue
                        }
                        if (colorOf(target) != c) out.add(Move(from, to, type, target.uppercaseChar()))
                        break
                    }
                }
            }
            // A fixed set of jumps (king, knight), each to an empty or enemy square.
            fun fixed(steps: Array<Pair<Int, Int>>) {
                for ((df, dr) in steps) {
                    val to = step(from, df, dr)
                    if (to < 0) continue
                    val target = b[to]
                    when {
                        target == EMPTY -> out.add(Move(from, to, type))
                        colorOf(target) != c -> out.add(Move(from, to, type, target.uppercaseChar()))
                    }
                }
            }
            when (type) {
                'N' -> fixed(KNIGHT)
                'K' -> {
                    fixed(KING)
                    // Castling: the king crosses safe squares, the rook is home.
                    val home = if (c == 'w') 4 else 60
                    val enemy = other(c)
                    // A king in check may not castle. The check on the landing square is done here
                    // too, because the filter in legal only looks at the position after the move.
                    if (from == home && !attacked(b, home, enemy)) {
                        val rook = piece(c, 'R')
                        if (piece(c, 'K') in s.castling && b[home + 3] == rook &&
                            b[home + 1] == EMPTY && b[home + 2] == EMPTY &&
                            !attacked(b, home + 1, enemy) && !attacked(b, home + 2, enemy)
                        ) out.add(Move(from, home + 2, 'K', castle = 'K'))
                        // b1 (home - 3) must be empty but may be attacked, since the king never
                        // crosses it.
                        if (piece(c, 'Q') in s.castling && b[home - 4] == rook &&
                            b[home - 1] == EMPTY && b[home - 2] == EMPTY && b[home - 3] == EMPTY &&
                            !attacked(b, home - 1, enemy) && !attacked(b, home - 2, enemy)
                        ) out.add(Move(from, home - 2, 'K', castle = 'Q'))
                    }
                }
                'B' -> slide(DIAGONAL)
                'R' -> slide(STRAIGHT)
                'Q' -> slide(QUEEN)
            }
        }
        return out
    }

    /** A pawn move landing on the last rank is four choices, not one. */
    private fun pseudoMovesPush(promoRank: Int, out: ArrayList<Move>, from: Int, to: Int, captured: Char?) {
        if (to / 8 == promoRank) {
            for (pr in "QRBN") out.add(Move(from, to, 'P', captured = captured, promotion = pr))
        } else {
            out.add(Move(from, to, 'P', captured = captured))
        }
    }
}
