package com.zenmerex.app.ui.games

import androidx.compose.animation.core.CubicBezierEasing
import com.zenmerex.app.core.games.GameMove
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The timing of a single move's animation: which pieces move where and when,
 * what comes off the board, and which squares light up afterwards.
 */
class MoveMotion(
    /** Board before the move, square by square. */
    val before: CharArray,
    /** Board after it. A promotion is already applied here. */
    val after: CharArray,
    val draughts: Boolean,
    /** Every piece in motion, the mover first. Never empty. */
    val glides: List<Glide>,
    /** What comes off the board, and when. */
    val taken: List<Taken>,
    /** Draughts: every stopping square in order, from and to. Null otherwise. */
    val path: List<Int>?,
    /** Squares to light: the move's from and to. */
    val lit: List<Int>,
    /** When it reads as done: the last piece down, nothing left to take. */
    val landed: Int,
    /** When it has finished being a move: lights and glows done. */
    val total: Int,
    /** Square of the king in check, so glowing, if any. */
    val check: Int?,
    /** Whether this is the reduced-motion version of the move. */
    val reduced: Boolean,
) {
    /** One piece moving from one square to another. */
    class Glide(
        val piece: Char,
        /** Squares in order — from, then every stopping place it visits. */
        val squares: List<Int>,
        /** Start time of each leg. One long flight has one leg. */
        val starts: List<Int>,
        val durs: List<Int>,
        val hop: Boolean,
        /** Draughts: the leg it promotes after, and the time it does. */
        val crownLeg: Int? = null,
        val crownAt: Int = 0,
        /** Chess: what it becomes, and when. */
        val becomes: Char? = null,
        val becomesAt: Int = 0,
    ) {
        val from get() = squares.first()
        val to get() = squares.last()

        /** When the last leg lands. */
        val end get() = starts.last() + durs.last()
    }

    /** A piece coming off the board. Marked for a beat, held, then gone. */
    class Taken(
        val square: Int,
        val piece: Char,
        val markAt: Int,
        val goneAt: Int,
        val goneDur: Int,
    )

    /** Where the flight is, and how far along this leg it has come. */
    fun legOf(g: Glide, ms: Float): Pair<Int, Float> {
        /**
         * Before the first leg leaves, the leg index is -1 so that no leg reads as begun.
         */
        if (ms < g.starts.first()) return -1 to 0f

        for (i in g.starts.indices) {
            val s = g.starts[i]

            // Inside a leg, the eased progress is returned, with the jump easing for hops.
            if (ms < s + g.durs[i]) {
                val p = ((ms - s) / g.durs[i]).coerceIn(0f, 1f)

                return i to (if (g.hop) JUMP_EASE else MOVE_EASE).transform(p)
            }
            val next = g.starts.getOrNull(i + 1)

            // In the pause between two legs, the piece is held at the end of leg i.
            if (next != null && ms < next) return i to 1f
        }
        /**
         * Past every leg, the index is one beyond the last leg, fully landed.
         */
        return g.durs.size to 1f
    }

    /** The board with everything in the air already off it. */
    val still: CharArray by lazy {
        // This is a copy, so the board passed in is never changed; moving and taken pieces are
        // drawn on top of it.
        before.copyOf().also { b ->
            glides.forEach { b[it.from] =  '.' }
            taken.forEach { b[it.square] = '.' }
        }
    }

    /** Light on the squares worth reading, after the pieces have come down. */
    fun light(ms: Float): Float =
        if (reduced) 1f else part(ms, landed + LIGHT_AFTER, LIGHT_MS)

    fun checkGlow(ms: Float): Float {
        if (check == null) return 0f
        if (reduced) return .85f

        val p = part(ms, glides.first().end, CHECK_MS)

        // Rises to full in the first half, then eases down to .85 at the end, the same value
        // reduced motion holds at.
        return if (p < .5f) p * 2f else 1f - (p - .5f) * .3f
    }

    companion object {
        const val JUMP_MS = 220
        /** The pause to read a pass before the next leg leaves. */
        const val JUMP_PAUSE_MS = 60
        /** The pause a crowning jump spends grounded, to read it land first. */
        const val CROWN_PAUSE_MS = 200

        /** A taken piece is read for a beat before it is touched. */
        const val TAKEN_MARK_DELAY = 110
        const val TAKEN_GONE_AFTER = 80
        const val TAKEN_GONE_MS = 180

        /** Chess takes fade faster than draughts ones. */
        const val CHESS_TAKEN_MS = 140
        /** Time a chess promotion adds after the piece lands. */
        const val PROMOTE_MS = 220
        /** Time a draughts crowning adds after the piece lands. */
        const val CROWN_MS = 260
        /** Light arrives after the pieces have stopped, not as they move. */
        const val LIGHT_AFTER = 150
        const val LIGHT_MS = 150
        const val CHECK_MS = 300
        /** The rook follows the king by this; together they take one move. */
        const val ROOK_DELAY = 40
        /** Under reduced motion, everything shortens to one quiet beat. */
        const val REDUCED_MS = 120

        /** Settles fast and eases into rest: a placement. */
        val MOVE_EASE = CubicBezierEasing(0.2f, 0f, 0f, 1f)
        /** Easing for jumps. */
        val JUMP_EASE = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
        /** The one easing that begins gently, for something leaving. */
        val GONE_EASE = CubicBezierEasing(0.3f, 0f, 1f, 1f)
        /** Starts fast and only settles. */
        val CARD_EASE = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

        /**
         * How long it takes to cross [cells] squares: 200 ms for one, 20 ms more
         * for each further square, at most 300 ms.
         */
        fun stepMs(cells: Int): Int = min(300, 200 + 20 * (max(1, cells) - 1))

        /**
         * Squares run 0..63 row by row: file is the column and rank is the row.
         */
        private fun Int.file() = this % 8

        private fun Int.rank() = this / 8

        /**
         * The larger of the file and rank distances, e.g. 0 to 18 is 2 squares.
         */
        private fun cells(a: Int, b: Int) =
            max((a.file() - b.file()).absoluteValue, (a.rank() - b.rank()).absoluteValue)

        /**
         * The first captured square strictly between two squares on the same
         * diagonal at least two apart, or null.
         */
        private fun takenBetween(a: Int, b: Int, captured: List<Int>): Int? {
            val df = b.file() - a.file()
            val dr = b.rank() - a.rank()

            // A null result means the two squares are not on one diagonal, or are adjacent.
            if (df.absoluteValue != dr.absoluteValue || df.absoluteValue < 2) return null

            val sf = if (df > 0) 1 else -1
            val sr = if (dr > 0) 1 else -1

            // E.g. 0 to 27 checks 9 and then 18.
            return (1 until df.absoluteValue)
                .map { i -> (a.rank() + i * sr) * 8 + a.file() + i * sf }
                .firstOrNull { it in captured }
        }

        fun of(
            before: CharArray,
            after: CharArray,
            move: GameMove,
            draughts: Boolean,
            check: Int?,
            reduced: Boolean,
        ): MoveMotion {
            val piece = before[move.from]
            val lit = if (draughts) listOf(move.from, move.to)
            else listOf(move.from, move.to)

            if (reduced) {
                // Everything lands together: the change is already true, so the
                // point is not where the piece has got to but that it has moved.
                val took = move.captured.map { Taken(it, before[it], -1, 0, REDUCED_MS) }
                // Only a draughts capture keeps its path; any other move has none.
                val path = move.path.takeIf { draughts && move.capture }
                // The rook moves too: a castle is one move to the player.
                val glides = listOf(
                    Glide(piece, listOf(move.from, move.to), listOf(0), listOf(REDUCED_MS), false,
                        becomes = after[move.to].takeIf { it != piece }),
                ) + rookGlides(before, after, move, draughts, 0, REDUCED_MS)

                // With reduced motion, landed and total are the same single beat, and taken pieces
                // fade across it from time 0.
                return MoveMotion(before, after, draughts, glides, took, path, lit,
                    REDUCED_MS, REDUCED_MS, check, true)
            }

            // A multi-leg draughts capture has one glide leg for each pair of stops in the path.
            return if (draughts && move.capture && move.path.size >= 2) {
                // The pause to read a pass belongs to the leg arriving: charge it
                // there, except when a crown will land meanwhile and charge that.
                val starts = ArrayList<Int>()
                val durs = ArrayList<Int>()
                val took = ArrayList<Taken>()

                var t = 0
                var crownLeg: Int? = null
                var crownAt = 0
                val white = piece.code == 0x77
                // An upper-case piece is already crowned and cannot crown again.
                val crowned = piece.isUpperCase()

                for (i in 0 until move.path.size - 1) {
                    starts.add(t)
                    durs.add(JUMP_MS)
                    takenBetween(move.path[i], move.path[i + 1], move.captured)
                        ?.let { took.add(Taken(it, before[it], t + TAKEN_MARK_DELAY, 0, TAKEN_GONE_MS)) }

                    val landing = t + JUMP_MS
                    // Only the first arrival on the far rank (7 for white, 0 otherwise) crowns.
                    val crowns = !crowned && crownLeg == null && move.path[i + 1].rank() == if (white) 7 else 0

                    if (crowns) {
                        crownLeg = i
                        crownAt = landing
                    }
                    // The crown pause applies only when a further leg follows. E.g. legs start at
                    // 0 and 280 normally, or 0 and 420 after a crown.
                    t = landing + if (crowns && i < move.path.size - 2) CROWN_PAUSE_MS else JUMP_PAUSE_MS
                }
                // E.g. with legs at 0 and 280, the last landing is 500, so the taken pieces go at
                // 580.
                val falls = starts.last() + durs.last() + TAKEN_GONE_AFTER
                // Captures not found between two stops are marked halfway
                // through; every taken piece comes off together.
                val on = took.map { it.square }.toSet()
                // goneAt was a placeholder until now; every piece is given the same falls time.
                val off = took.map { Taken(it.square, it.piece, it.markAt, falls, TAKEN_GONE_MS) } +
                    move.captured
                        .filterNot(on::contains)
                        .map { Taken(it, before[it], (starts.last() + durs.last()) / 2, falls, TAKEN_GONE_MS) }

                // The board does not settle until a crowning has finished.
                val landed = max(falls + TAKEN_GONE_MS, if (crownLeg == null) 0 else crownAt + CROWN_MS)

                MoveMotion(
                    before, after, true,
                    listOf(Glide(piece, move.path, starts, durs, true, crownLeg, crownAt)),
                    off,
                    move.path,
                    lit,
                    landed,
                    landed + LIGHT_AFTER + LIGHT_MS,
                    check,
                    false,
                )
            } else {
                val d = stepMs(cells(move.from, move.to))
                // Crowning is read from the boards: a lower-case piece lands as upper case.
                val crown = draughts && piece.isLowerCase() && after[move.to].isUpperCase()
                // A promotion counts only in chess.
                val promote = !draughts && move.promotion != null
                val glide = Glide(
                    piece,
                    listOf(move.from, move.to),
                    listOf(0),
                    listOf(d),
                    false,
                    crownLeg = if (crown) 0 else null,
                    crownAt = d,
                    becomes = after[move.to].takeIf { promote },
                    becomesAt = d,
                )
                val took = move.captured.map {
                    // With no mark beat, the taken piece starts fading at 60% of the flight. E.g.
                    // d 240 gives 144, gone by 284.
                    Taken(it, before[it], -1, (d * 0.6f).toInt(), CHESS_TAKEN_MS)
                }
                // A promotion or crowning sets the settle time. Otherwise it is the later of the
                // landing and the last fade, e.g. d 200 with a fade ending at 260 gives 260.
                val took1 = if (promote) d + PROMOTE_MS else if (crown) d + CROWN_MS else
                    max(d, took.maxOfOrNull { it.goneAt + it.goneDur } ?: 0)
                // Castling is one move: the rook crosses with the king, a beat behind.
                val glides = listOf(glide) + rookGlides(before, after, move, draughts, ROOK_DELAY, d)
                // A castling rook lands ROOK_DELAY after the king, so landed also covers it.
                val landed = max(took1, glides.maxOf { it.end })

                // total leaves room for whichever is longer, the lights or the check glow.
                MoveMotion(before, after, draughts, glides, took, null, lit,
                    landed, landed + max(LIGHT_AFTER + LIGHT_MS, check?.let { CHECK_MS } ?: 0), check, false)
            }
        }

        /**
         * The rook of a castle, found from the boards before and after the move
         * rather than from the move itself. Empty when the move is no castle.
         */
        private fun rookGlides(
            before: CharArray,
            after: CharArray,
            move: GameMove,
            draughts: Boolean,
            delay: Int,
            dur: Int,
        ): List<Glide> {
            // Only a king moving two files in chess counts as a castle.
            if (draughts || before[move.from].uppercaseChar() != 'K' ||
                (move.from.file() - move.to.file()).absoluteValue != 2) return emptyList()

            val rook = if (before[move.from].isUpperCase()) 'R' else 'r'
            // The rook's squares come from board changes: the own-colour rook square that empties,
            // and the one that fills.
            val from = (0 until 64).firstOrNull { it != move.from && before[it] == rook && after[it] == '.' }
                ?: return emptyList()
            val to = (0 until 64).firstOrNull { it != move.to && before[it] == '.' && after[it] == rook }
                ?: return emptyList()

            // The rook takes the king's duration, starting after the given delay.
            return listOf(Glide(rook, listOf(from, to), listOf(delay), listOf(dur), false))
        }

        /**
         * A damped spring's progress after [ms]. At a damping of 1 or more it
         * settles without overshooting.
         */
        fun spring(ms: Float, damping: Float, stiffness: Float): Float {
            // At or before time zero, nothing has moved.
            if (ms <= 0f) return 0f

            val t = ms / 1000f
            // Natural frequency, as for a unit mass.
            val w = sqrt(stiffness)
            val z = damping

            // Any damping of 1 or more uses the critically damped curve; the damping value itself
            // plays no further part.
            return if (z >= 1f) {
                1f - exp(-w * t) * (1f + w * t)
            } else {
                // Damped frequency, real only because z < 1 here.
                val wd = w * sqrt(1f - z * z)

                // The underdamped response overshoots past 1 before it settles.
                1f - exp(-z * w * t) * (cos(wd * t) + z * w / wd * sin(wd * t))
            }
        }

        /** Progress through one leg, clamped to be safe against a zero length. */
        fun part(ms: Float, start: Int, dur: Int): Float =
            if (dur <= 0) (if (ms >= start) 1f else 0f) else ((ms - start) / dur).coerceIn(0f, 1f)

        /** A half-sine swell over [p] in 0..1, peaking midway. */
        fun bump(p: Float): Float = sin(PI.toFloat() * p.coerceIn(0f, 1f))
    }
}
