package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GameRules
import com.zenmerex.app.core.games.Replay
import com.zenmerex.app.core.games.Side

// Table rules for twenty-one, durak, chess and draughts: replaying a table log, the legal actions
// of a seat and their texts.
object TableRules {
    // Draw words of the board games (chess / draughts); they never count as a seat's move.
    const val DRAW_OFFER = "draw?"
    const val DRAW_ACCEPT = "draw!"
    const val DRAW_DECLINE = "draw-no"

    // The surrender word: the resigning seat loses, every other seat wins.
    const val RESIGN = "resign"

    const val DROP = "drop"

    // On a board table the draw words are asides, not moves.
    fun isAside(kind: Kind, id: String): Boolean =
        kind.board && (id == DRAW_OFFER || id == DRAW_ACCEPT || id == DRAW_DECLINE)

    // The allowed seat count for a table of this kind, or null when the options are invalid.
    fun seats(kind: Kind, options: Map<String, Any?>): IntRange? = when (kind) {
        Kind.TwentyOne -> if (TwentyOne.options(options) != null) 2..4 else null
        // The upper limit depends on the chosen deck size.
        Kind.Durak -> Durak.options(options)?.let { 2..Durak.seatsMax(it.deck) }
        Kind.Chess, Kind.Draughts -> 2..2
    }

    // The four side cards a seat gets from its own (or the default) side deck.
    fun sideHand(seed: String, seat: Int, deck: List<String>?): List<String> =
        TableCards.shuffled(deck ?: TableCards.DEFAULT_SIDE_DECK, seed, "21:side:$seat").take(4)

    /**
     * The set number is part of the shuffle key, so every set gets its own order, and the same
     * seed and set always give the same order.
     */
    fun mainDeck(seed: String, set: Int): List<Int> =
        TableCards.shuffled(TableCards.MAIN_DECK, seed, "21:main:$set")

    /**
     * One durak deck per seed, shuffled under a fixed key.
     */
    fun durakDeck(seed: String, size: Int): List<String> =
        TableCards.shuffled(TableCards.playingDeck(size), seed, "durak:deck")

    enum class Kind(val key: String, val title: String, val played: String) {
        TwentyOne("twentyone", "Двадцатка", "в двадцатку"),
        Durak("durak", "Дурак", "в дурака"),
        Chess("chess", "Шахматы", "в шахматы"),
        Draughts("draughts", "Шашки", "в шашки");

        val board: Boolean get() = this == Chess || this == Draughts

        val game: GameKind? get() = when (this) {
            Chess -> GameKind.Chess
            Draughts -> GameKind.Draughts
            else -> null
        }

        companion object {
            /**
             * Null for an unknown or null key.
             */
            fun of(key: String?): Kind? = entries.find { it.key == key }
        }
    }

    // What the replaying side knows: the dealer holds the seed and the side decks, a seat holds
    // only its own cards (the rest stay unknown).
    sealed interface Knowledge {
        data class Dealer(val seed: String, val decks: Map<Int, List<String>> = emptyMap()) : Knowledge
        data class Seat(val me: Int?, val mine: List<String>) : Knowledge
    }

    // Who acts next: a seat (with the action kind for durak), the dealer, or nobody.
    sealed interface Wait {
        data class Seat(val seat: Int, val phase: String? = null) : Wait
        data object Dealer : Wait
        data object Over : Wait
    }

    data class End(val winners: List<Int>, val losers: List<Int>, val reason: String)

    // One record of a table log: a seat's action (s, a) or a dealer record (d with its data).
    data class Entry(
        val s: Int? = null,
        val a: String? = null,
        val d: String? = null,
        val t: String? = null,
        val first: Int? = null,
        val low: String? = null,
        val c: Int? = null,
        val at: Long = 0,
        val by: String? = null,
    )

    // The state of a board table: the accepted move ids, their replay, the seat whose draw offer
    // stands open and whether a draw was agreed.
    data class Board(val ids: List<String>, val replay: Replay, val offer: Int?, val agreed: Boolean)

    /**
     * brokenAt is the index of the first rejected log record, or null when every record was
     * accepted.
     */
    data class Play(
        val kind: Kind,
        val n: Int,
        val twentyOne: TwentyOne.State?,
        val durak: Durak.State?,
        val wait: Wait,
        val end: End?,
        val brokenAt: Int?,
        val played: Int,
        // The known cards dealt to each seat.
        val dealt: List<List<String>>,
        // The board position for chess and draughts; null for card games.
        val board: Board? = null,
    )

    fun replay(kind: Kind, options: Map<String, Any?>, n: Int, log: List<Entry>, k: Knowledge): Play = when (kind) {
        /**
         * Invalid options fall back to the defaults here, while seats returns null for them.
         */
        Kind.TwentyOne -> replayTwentyOne(TwentyOne.options(options) ?: TwentyOne.Options(), n, log, k)
        Kind.Durak -> replayDurak(Durak.options(options) ?: Durak.Options(), n, log, k)
        Kind.Chess, Kind.Draughts -> replayBoard(kind, n, log)
    }

    private fun replayBoard(kind: Kind, n: Int, log: List<Entry>): Play {
        // Non-null for Chess and Draughts, the only kinds routed here.
        val game = kind.game!!
        // First pass: collect the move ids until a resignation, a draw or an invalid record.
        val ids = mutableListOf<String>()
        var asked: Int? = null
        for (e in log) {
            val a = e.a
            val s = e.s
            if (s == null || a == null || a == RESIGN) break
            if (s !in 0 until n) break
            when {
                // Only the first offer is kept while one stands open. A second offer, a decline by
                // the offering seat or an accept ends the collection of move ids.
                a == DRAW_OFFER && asked == null -> asked = s
                a == DRAW_DECLINE && asked != null && asked != s -> asked = null
                a == DRAW_ACCEPT || isAside(kind, a) -> break
                // Seat 0 moves on even plies and seat 1 on odd ones. This matches the
                // White-to-seat-0 mapping used for the result.
                s != ids.size % 2 -> break
                else -> ids.add(a).also { if (asked != s) asked = null }
            }
        }
        val pass = GameRules.replay(game, ids)
        val rlen = pass.brokenAt ?: ids.size
        // When the first replay stops at an illegal move, the board is replayed again on the valid
        // prefix only, so the position and the next turn never include the rejected move.
        val r = if (rlen < ids.size) GameRules.replay(game, ids.take(rlen)) else pass

        // Second pass: check every record against the valid moves; any record after the end
        // or out of turn breaks the log at its index.
        var moves = 0
        var offer: Int? = null
        var agreed = false
        var resigned: Int? = null
        var brokenAt: Int? = null
        for ((i, e) in log.withIndex()) {
            val s = e.s
            val a = e.a
            // Checked before the record is applied, so the record that ends the game is kept and
            // any record after an agreement, a resignation or a finished position breaks the log.
            val done = agreed || resigned != null || (moves == rlen && r.end != null)
            if (done || s == null || a == null || s !in 0 until n) {
                brokenAt = i
                break
            }
            when {
                a == RESIGN -> resigned = s
                a == DRAW_OFFER && offer == null -> offer = s
                a == DRAW_ACCEPT && offer != null && offer != s -> agreed = true
                a == DRAW_DECLINE && offer != null && offer != s -> offer = null
                isAside(kind, a) || moves >= rlen || s != moves % 2 -> {
                    brokenAt = i
                    break
                }
                else -> {
                    moves++
                    // A move by the other seat voids the standing offer.
                    if (offer != s) offer = null
                }
            }
        }
        val board = Board(ids.take(rlen), r, offer, agreed)
        // Played counts the accepted records: all of them, or those before the break.
        val tape = brokenAt ?: log.size
        val dealt = List(n) { emptyList<String>() }
        resigned?.let {
            // Board tables always have two seats, so 1 - it is the other seat.
            val end = End(listOf(1 - it), listOf(it), RESIGN)
            return Play(kind, n, null, null, Wait.Over, end, brokenAt, tape, dealt, board)
        }
        val e = r.end
        val end = when {
            agreed -> End(emptyList(), emptyList(), "agreement")
            e == null -> null
            e.winner == null -> End(emptyList(), emptyList(), e.reason)
            else -> {
                // White is seat 0 and Black is seat 1.
                val w = if (e.winner == Side.White) 0 else 1
                End(listOf(w), listOf(1 - w), e.reason)
            }
        }
        val wait = end?.let { Wait.Over } ?: Wait.Seat(if (r.last.turn == Side.White) 0 else 1)
        return Play(kind, n, null, null, wait, end, brokenAt, tape, dealt, board)
    }

    private fun resignedEnd(n: Int, seat: Int): End =
        End((0 until n).filter { it != seat }, listOf(seat), RESIGN)

    private fun replayTwentyOne(opts: TwentyOne.Options, n: Int, log: List<Entry>, k: Knowledge): Play {
        var s = TwentyOne.start(opts, n)
        var mine = 0
        val dealt = List(n) { mutableListOf<String>() }
        var brokenAt: Int? = null
        var resigned: Int? = null
        for ((i, e) in log.withIndex()) {
            val w = TwentyOne.wait(s)
            if (resigned == null && w != TwentyOne.Wait.Over && e.s != null && e.a != null) {
                // A resignation is accepted from any seat in range, out of turn, once and only
                // before the end. It leaves the state as it was.
                if (e.a == RESIGN && e.s in 0 until n) { resigned = e.s; continue }
            }
            val next = when {
                // Any record after a resignation or the end breaks the log.
                resigned != null || w == TwentyOne.Wait.Over -> null
                e.s != null && e.a != null ->
                    (w as? TwentyOne.Wait.Seat)?.seat?.takeIf { it == e.s }?.let {
                        TwentyOne.read(e.a)?.let { a -> TwentyOne.act(s, e.s!!, a) }
                    }
                w != TwentyOne.Wait.Dealer -> null
                // The own seat takes the next four known cards on each deal. The coercion yields a
                // short or empty hand instead of failing when fewer are known.
                e.d == "hand" -> TwentyOne.applyHands(s) { seat -> when (k) {
                    is Knowledge.Dealer -> sideHand(k.seed, seat, k.decks[seat])
                    is Knowledge.Seat -> if (k.me == null || seat != k.me) List(4) { "??" }
                        else k.mine.subList(mine.coerceAtMost(k.mine.size), (mine + 4).coerceAtMost(k.mine.size))
                        .also { mine += 4 }
                } }?.also { st ->
                    for ((seat, hand) in st.hands!!.withIndex()) dealt[seat] += hand.filter { it != "??" }
                }
                e.d == "card" -> {
                    // A card record without c becomes -1.
                    val card = e.c ?: -1
                    // The dealer checks the card against the shuffled main deck of the current set.
                    if (k is Knowledge.Dealer && mainDeck(k.seed, s.set).getOrNull(s.drawn) != card) null
                    else TwentyOne.applyCard(s, e.s ?: -1, card)
                }
                else -> null
            }
            // The first rejected record ends the replay. The state stays at the last accepted
            // record, and its index is the break point.
            if (next == null) { brokenAt = i; break }
            s = next
        }
        val tape = brokenAt ?: log.size
        resigned?.let { return Play(Kind.TwentyOne, n, s, null, Wait.Over, resignedEnd(n, it), brokenAt, tape, dealt) }
        val wait = when (val w = TwentyOne.wait(s)) {
            is TwentyOne.Wait.Seat -> Wait.Seat(w.seat)
            TwentyOne.Wait.Dealer -> Wait.Dealer
            TwentyOne.Wait.Over -> Wait.Over
        }
        // Without a winner there are no winners and no losers.
        val end = s.end?.let { End(it.winner?.let { w -> listOf(w) } ?: emptyList(),
            it.winner?.let { w -> (0 until n).filter { it != w } } ?: emptyList(), "sets") }
        return Play(Kind.TwentyOne, n, s, null, wait, end, brokenAt, tape, dealt)
    }

    private fun replayDurak(opts: Durak.Options, n: Int, log: List<Entry>, k: Knowledge): Play {
        var s = Durak.start(opts, n)
        var mine = 0
        val dealt = List(n) { mutableListOf<String>() }
        // Cards come from the shuffled deck for the dealer; a seat knows only its own cards.
        var di = 0
        val decks = k as? Knowledge.Dealer
        val deck = decks?.let { durakDeck(it.seed, opts.deck) }
        // The dealer draws the next deck card, and "??" once the deck runs out. A seat gets its
        // own next known card and "??" for every other seat.
        val source = Durak.Source { seat, _ -> when (k) {
            is Knowledge.Dealer -> deck!!.getOrElse(di++) { "??" }
            is Knowledge.Seat -> if (k.me == null || seat != k.me) "??"
                else k.mine.getOrElse(mine++) { "??" }
        } }
        var brokenAt: Int? = null
        var resigned: Int? = null
        for ((i, e) in log.withIndex()) {
            val w = Durak.wait(s)
            val next = when {
                resigned != null || w == Durak.Wait.Over -> null
                resigned == null && e.s != null && e.a == RESIGN && e.s in 0 until n -> { resigned = e.s; continue }
                e.s != null && e.a != null ->
                    (w as? Durak.Wait.Seat)?.seat?.takeIf { it == e.s }?.let {
                        Durak.read(e.a)?.let { a -> Durak.act(s, e.s!!, a) }
                    }
                // A drop record is handled before the dealer check, so it is accepted whatever the
                // table waits for, unless the game is over or a seat has resigned.
                e.d == "drop" -> e.s?.let { Durak.drop(s, it) }
                w != Durak.Wait.Dealer -> null
                else -> when (e.d) {
                    // The dealer checks the recorded trump, first attacker and low card against the shuffled deck.
                    "deal" -> (decks == null || durakFullDeal(s, deck!!)?.let {
                            deck.last() == e.t && it.first == e.first && it.second == e.low } == true)
                        .let { ok -> if (ok) Durak.applyDeal(s, true, e.t, e.first ?: -1, e.low, source) else null }
                    "draw" -> Durak.applyDeal(s, false, null, 0, null, source)
                    else -> null
                }?.also { st ->
                    // Record the newly dealt known cards of every seat.
                    for (seat in 0 until n) dealt[seat] += st.hands[seat].drop(s.hands[seat].size).filter { it != "??" }
                }
            }
            if (next == null) { brokenAt = i; break }
            s = next
        }
        val tape = brokenAt ?: log.size
        resigned?.let { return Play(Kind.Durak, n, null, s, Wait.Over, resignedEnd(n, it), brokenAt, tape, dealt) }
        val wait = when (val w = Durak.wait(s)) {
            is Durak.Wait.Seat -> Wait.Seat(w.seat, w.phase)
            Durak.Wait.Dealer -> Wait.Dealer
            Durak.Wait.Over -> Wait.Over
        }
        // Everyone who got out wins except the fool; without a fool the game is a draw.
        val end = s.end?.let {
            if (it.fool == null) End(s.out, emptyList(), "draw")
            else End(s.out.filter { o -> o != it.fool }, listOf(it.fool), "fool")
        }
        return Play(Kind.Durak, n, null, s, wait, end, brokenAt, tape, dealt)
    }

    // Deals the opening hands straight off the deck and returns the first attacker and its low card.
    private fun durakFullDeal(s: Durak.State, deck: List<String>): Pair<Int, String?>? {
        var i = 0
        // A separate counter draws straight off the deck, so this check does not consume the
        // shared source's position.
        val dealt = Durak.applyDeal(s, true, deck.last(), 0, null) { _, _ -> deck[i++] } ?: return null
        return Durak.firstAttacker(dealt.hands, TableCards.suitOf(deck.last()))
    }

    /**
     * A broken or finished table offers no action.
     */
    fun legal(p: Play, seat: Int): List<Pair<String, String>> = if (p.brokenAt != null || p.end != null) emptyList()
        else when (p.kind) {
        Kind.TwentyOne -> TwentyOne.legal(p.twentyOne!!, seat).map { TwentyOne.id(it) to twentyOneText(it) }
        Kind.Durak -> Durak.legal(p.durak!!, seat).map { Durak.id(it) to durakText(it) }
        Kind.Chess, Kind.Draughts -> p.board!!.let { b ->
            // The moves only on the seat's own turn; the draw words at any time.
            val moves = if ((p.wait as? Wait.Seat)?.seat == seat) b.replay.moves.map { it.id to it.text } else emptyList()
            moves + when {
                // A seat may offer a draw only when none stands. It may answer only another seat's
                // offer, and it sees nothing while its own offer is open.
                b.offer == null -> listOf(DRAW_OFFER to "Предложить ничью")
                b.offer != seat -> listOf(DRAW_ACCEPT to "Согласиться на ничью", DRAW_DECLINE to "Отказаться от ничьей")
                else -> emptyList()
            }
        }
    }

    fun allowed(p: Play, seat: Int, id: String): Boolean {
        if (p.brokenAt != null || p.end != null) return false
        if (p.kind == Kind.TwentyOne) {
            val a = TwentyOne.read(id) ?: return false
            return TwentyOne.refusal(p.twentyOne!!, seat, a) == null
        }
        // Board actions are checked against the listed legal ones, so the draw words follow the
        // same rules as in legal.
        if (p.kind.board) return legal(p, seat).any { it.first == id }
        val a = Durak.read(id) ?: return false
        return Durak.refusal(p.durak!!, seat, a) == null
    }

    /**
     * A card starting with '±' is shown with the sign the seat chose and its last character.
     */
    fun twentyOneText(a: TwentyOne.Action): String = when (a) {
        TwentyOne.Action.Stand -> "Стоп"
        TwentyOne.Action.EndTurn -> "Конец хода"
        is TwentyOne.Action.Play -> if (a.card[0] == '±') "${TableCards.sideText(a.card)} как ${if (a.sign == '+') "+" else "−"}${a.card.last()}" else TableCards.sideText(a.card)
    }

    fun durakText(a: Durak.Action): String = when (a) {
        Durak.Action.Pass -> "Бито"
        Durak.Action.Take -> "Беру"
        is Durak.Action.Cards -> when (a.kind) {
            "attack" -> "Зайти с ${a.cards.joinToString(" ") { TableCards.cardText(it) }}"
            "throw" -> "Подкинуть ${a.cards.joinToString(" ") { TableCards.cardText(it) }}"
            else -> "Перевести ${a.cards.joinToString(" ") { TableCards.cardText(it) }}"
        }
        is Durak.Action.Beat -> "Покрыть ${a.pairs.joinToString(", ") { "${TableCards.cardText(it.first)} картой ${TableCards.cardText(it.second)}" }}"
    }

    // The only possible action of a durak seat when passing is all it can do.
    fun forced(p: Play, seat: Int): String? =
        if (p.kind == Kind.Durak && p.end == null && p.brokenAt == null && Durak.onlyPass(p.durak!!, seat)) "pass" else null
}
