package com.zenmerex.app.core.games.tables

/**
 * 21 — the table game of rows and side cards for `n` seats. Every seat
 * holds four side cards; on a turn a main card `1..10` lands on the
 * seat's row, and the seat may add one side card, stand, or end the
 * turn. A row over 20 at the end of a turn goes bust. The last seat not
 * bust, a row of nine cards at 20 or less, or the higher total once
 * everyone still in has stood wins the set. First to `setsToWin` takes
 * the table; the game stops after [SETS_MAX] sets.
 * Everything here is pure.
 */
object TwentyOne {
    const val TARGET = 20
    /** A row of this many cards at [TARGET] or less wins the set. */
    const val ROW_MAX = 9
    /** Default sets to win; [options] accepts 1 to 5. */
    const val SETS_TO_WIN = 3
    const val SETS_MAX = 15
    const val SEATS_MIN = 2
    const val SEATS_MAX = 4

    data class Options(val setsToWin: Int = SETS_TO_WIN)

    fun options(o: Map<String, Any?>): Options? {
        val n = (o["setsToWin"] as? Number)?.toDouble() ?: SETS_TO_WIN.toDouble()
        /**
         * A missing or non-numeric value falls back to 3. Fractions such as 2.5 and values outside
         * 1..5 give null.
         */
        return if (n % 1.0 == 0.0 && n in 1.0..5.0) Options(n.toInt()) else null
    }

    /** One card in a row: [main] is a drawn card, [side] a played side card's label, [v] its value. */
    data class RowCard(val main: Int? = null, val side: String? = null, val v: Int = main ?: 0)

    /** A finished set: its winner (null on a tie), the row totals and the rows. */
    data class SetEnd(val winner: Int?, val totals: List<Int>, val rows: List<List<RowCard>> = emptyList())

    data class State(
        val opts: Options,
        val n: Int,
        /** `hands[i]`: seat i's side cards, `??` for hidden ones — null until dealt. */
        val hands: List<List<String>>?,
        val score: List<Int>,
        val set: Int,
        val rows: List<List<RowCard>>,
        val stood: List<Boolean>,
        val bust: List<Boolean>,
        val turn: Int,
        val dealt: Boolean,
        val played: Boolean,
        /** Main-card draws so far. */
        val drawn: Int,
        val sets: List<SetEnd>,
        val end: End?,
    )

    data class End(val winner: Int?)

    fun total(row: List<RowCard>) = row.sumOf { it.v }
    private fun totals(s: State) = s.rows.map { total(it) }

    fun start(opts: Options, n: Int) = State(
        opts, n, null, List(n) { 0 }, 0, List(n) { emptyList() },
        List(n) { false }, List(n) { false }, 0,
        dealt = false, played = false, drawn = 0,
        sets = emptyList(), end = null,
    )

    /** The set's first player rotates with the set number. */
    private fun starterOf(s: State, set: Int) = set % s.n

    /** Who the table waits on: a seat's move, the dealer, or nothing. */
    sealed interface Wait {
        data class Seat(val seat: Int) : Wait
        data object Dealer : Wait
        data object Over : Wait
    }

    fun wait(s: State): Wait = when {
        s.end != null -> Wait.Over
        s.hands == null || !s.dealt -> Wait.Dealer
        else -> Wait.Seat(s.turn)
    }

    private fun endSet(s: State, winner: Int?): State {
        val score = s.score.mapIndexed { i, v -> v + if (i == winner) 1 else 0 }
        val sets = s.sets + SetEnd(winner, totals(s), s.rows)
        val top = score.max()
        val leaders = score.indices.filter { score[it] == top }
        // Only the set's winner gains a point, so only that seat can have reached `setsToWin`.
        // [leaders] then holds just that seat.
        if (top >= s.opts.setsToWin) return s.copy(score = score, sets = sets, end = End(leaders[0]))
        // When the set limit is hit with several seats level on top, the game ends with no winner.
        if (sets.size >= SETS_MAX) return s.copy(score = score, sets = sets, end = End(leaders.singleOrNull()))
        val nextSet = s.set + 1
        return s.copy(
            score = score, set = nextSet,
            rows = List(s.n) { emptyList() }, stood = List(s.n) { false }, bust = List(s.n) { false },
            turn = starterOf(s, nextSet), dealt = false, played = false, drawn = 0,
            sets = sets,
        )
    }

    /** Ends the set or, once [from]'s turn is over, passes the turn. */
    private fun settle(s: State, from: Int, turnOver: Boolean): State {
        val t = totals(s)
        val live = (0 until s.n).filter { !s.bust[it] }
        if (live.size == 1) return endSet(s, live[0])
        // A seat with a full row (9 or more cards) at <= 20 ends the set.
        live.firstOrNull { s.rows[it].size >= ROW_MAX && t[it] <= TARGET }
            ?.let { return endSet(s, it) }
        // A seat still in whose row totals exactly 20 counts as standing from now on.
        val stood = s.stood.mapIndexed { i, v -> v || (!s.bust[i] && t[i] == TARGET) }
        val st = s.copy(stood = stood)
        // After a draw or a play the seat keeps the turn, unless it now stands because its row is
        // exactly at 20.
        if (!turnOver && !stood[from]) return st
        val active = live.filter { !stood[it] }
        if (active.isEmpty()) {
            // Everyone still in has stood: the higher total wins, a tie scores no point.
            val hi = live.maxOf { t[it] }
            return endSet(st, live.filter { t[it] == hi }.singleOrNull())
        }
        // The turn passes to the next seat that hasn't stood.
        val nextTurn = (1..s.n).map { (from + it) % s.n }.first { it in active }
        // Setting `dealt` to false makes the dealer draw the next seat's main card first.
        return st.copy(turn = nextTurn, dealt = false, played = false)
    }

    /**
     * Deals the side cards: [hand](i) gives seat i four cards, side-card
     * labels or `??` for hidden ones. Null if any hand is malformed.
     */
    fun applyHands(s: State, hand: (Int) -> List<String>): State? {
        if (s.end != null || s.hands != null) return null
        val hands = (0 until s.n).map(hand)
        if (hands.any { h -> h.size != 4 ||
            h.any { it != "??" && !TableCards.isSideCard(it) }
        }) return null
        // The first set starts with seat 0.
        return s.copy(hands = hands, turn = starterOf(s, 0))
    }

    /** A drawn main card (`1..10`) lands on [seat]'s row. */
    fun applyCard(s: State, seat: Int, c: Int): State? {
        if (s.end != null || s.hands == null || s.dealt || seat != s.turn || c !in 1..10) return null
        val rows = s.rows.mapIndexed { i, r -> if (i == seat) r + RowCard(c) else r }
        return settle(s.copy(rows = rows, dealt = true, drawn = s.drawn + 1), seat, turnOver = false)
    }

    // ── Actions ─────────────────────────────────────────────

    /** [sign] decides a `±` card: `+` adds its value, `-` subtracts it. */
    sealed interface Action {
        data class Play(val card: String, val sign: Char? = null) : Action
        data object EndTurn : Action
        data object Stand : Action
    }

    /** Row value for a side card. `±` cards need an explicit sign and never guess one. */
    fun sideValue(card: String, sign: Char?): Int? {
        // The value is the label's last digit, so `±4` with sign `-` gives -4.
        val n = card.last().digitToInt()
        return when (card[0]) {
            '-' -> -n
            '±' -> when (sign) {
                '+' -> n
                '-' -> -n
                else -> null
            }
            else -> n
        }
    }

    /** Why [act] refuses [a] from [seat], or null. */
    fun refusal(s: State, seat: Int, a: Action): String? {
        val at = when (val w = wait(s)) {
            is Wait.Seat -> w.seat
            is Wait.Over -> return "over"
            Wait.Dealer -> return "dealing"
        }
        if (at != seat) return "not_your_turn"
        return when (a) {
            is Action.Play -> when {
                s.played -> "played"
                s.rows[seat].size >= ROW_MAX -> "row_full"
                // While the seat still has a hidden `??` card, any side card counts as held.
                a.card !in s.hands!![seat] && "??" !in s.hands[seat] -> "not_held"
                TwentyOne.sideValue(a.card, a.sign) == null -> "sign"
                else -> null
            }
            is Action.EndTurn, is Action.Stand -> null
        }
    }

    fun act(s: State, seat: Int, a: Action): State? = when {
        refusal(s, seat, a) != null -> null
        a is Action.Play -> {
            val hand = s.hands!![seat].toMutableList()
            // The card is taken from the seat's visible cards if it is there, or else from one
            // hidden `??` slot. [refusal] ensures one of the two exists.
            hand.removeAt(hand.indexOf(a.card).let { if (it >= 0) it else hand.indexOf("??") })
            val row = s.rows[seat] + RowCard(side = a.card, v = TwentyOne.sideValue(a.card, a.sign)!!)
            settle(s.copy(
                hands = s.hands.mapIndexed { i, h -> if (i == seat) hand else h },
                rows = s.rows.mapIndexed { i, r -> if (i == seat) row else r },
                played = true,
            ), seat, turnOver = false)
        }
        else -> {
            val t = total(s.rows[seat])
            when {
                // Bust is checked only when the turn ends, so the row can go over 20 during a
                // turn. Standing at 22 still busts.
                t > TARGET -> settle(
                    s.copy(bust = s.bust.mapIndexed { i, b -> b || i == seat }),
                    seat, turnOver = true,
                )
                a == Action.Stand -> settle(
                    s.copy(stood = s.stood.mapIndexed { i, b -> b || i == seat }),
                    seat, turnOver = true,
                )
                else -> settle(s, seat, turnOver = true) // ends the turn; nothing else to do
            }
        }
    }

    // ── Action ids ──────────────────────────────────────────

    fun id(a: Action) = when (a) {
        is Action.Play -> if (a.card[0] == '±') "play:${a.card}:${a.sign}" else "play:${a.card}"
        is Action.EndTurn -> "end"; is Action.Stand -> "stand"
    }
    fun read(id: String): Action? {
        val t = id.trim()
        if (t == "end") return Action.EndTurn
        if (t == "stand") return Action.Stand
        val m = Regex("^play:([^:]+)(?::([+\\-−]))?$").find(t) ?: return null
        // The Unicode minus becomes `-` before the label check, so both spellings read as the same
        // card.
        val card = m.groupValues[1].replace('−', '-').takeIf(TableCards::isSideCard) ?: return null
        val sign = when (m.groupValues[2]) {
            "+" -> '+'; "-", "−" -> '-'; else -> null
        }
        // Kotlin compares left to right, so this asks whether the card is a `±` card exactly when
        // a sign was given. `play:±3:+` and `play:+3` pass; `play:±3` and `play:+3:-` give null.
        return if (card[0] == '±' == (sign != null)) Action.Play(card, sign) else null
    }

    /** Legal moves: plays of what's held, then end / stand. */
    fun legal(s: State, seat: Int): List<Action> {
        // [refusal] for EndTurn checks only the turn, so any seat not on its move gets an empty
        // list.
        if (refusal(s, seat, Action.EndTurn) != null) return emptyList()
        val plays = if (s.played || s.rows[seat].size >= ROW_MAX) emptyList() else s.hands!![seat]
            .filter { it != "??" }.distinct().flatMap { c ->
                if (c[0] == '±') listOf(Action.Play(c, '+'), Action.Play(c, '-'))
                else listOf(Action.Play(c))
            }
        return plays + Action.EndTurn + Action.Stand
    }
}
