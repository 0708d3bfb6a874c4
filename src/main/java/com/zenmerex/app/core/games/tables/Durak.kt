package com.zenmerex.app.core.games.tables

object Durak {
    // `fool` is null for a draw: everyone with empty hands and an empty talon at once.
    data class End(val fool: Int?)

    data class Options(
        val mode: String = "throw",
        val deck: Int = 36,
        val throwIn: String = "all",
    ) {
        val transfer get() = mode == "transfer"
    }

    fun options(o: Map<String, Any?>): Options? {
        val mode = o["mode"] as? String ?: "throw"
        val deck = (o["deck"] as? Number)?.toInt() ?: 36
        val throwIn = o["throwIn"] as? String ?: "all"
        // Missing keys take defaults; a value outside the allowed set refuses the options.
        if (mode != "throw" && mode != "transfer") return null
        if (deck !in TableCards.DECK_SIZES) return null
        if (throwIn != "all" && throwIn != "neighbors") return null
        return Options(mode, deck, throwIn)
    }

    // Cards dealt to a hand and refilled up to.
    const val HAND = 6

    /**
     * Keeps `n * HAND <= deck` so the opening deal fits: 24 cards give 4 seats, 36 or more give 6.
     */
    fun seatsMax(deck: Int) = minOf(HAND, deck / HAND)

    // Cards of one suit compare by rank; otherwise only a trump beats.
    fun beats(def: String, att: String, trump: Char?): Boolean {
        val d = TableCards.suitOf(def)
        val a = TableCards.suitOf(att)
        if (d == a) return TableCards.rankOf(def) > TableCards.rankOf(att)
        // Suits differ here, so the attacking card is no trump; any trump answer beats it.
        return trump != null && d == trump
    }

    // A pair and its answer. The answer is null while unanswered; once it is not, the pair is closed.
    data class Pair(val a: String, val d: String? = null)

        data class Drawing(
            val order: List<Int>,
            val took: Boolean,
            val defender: Int,          // whose bout it was; decides the next attacker
        )

    data class State(
        val opts: Options,
        val n: Int,
        val hands: List<List<String>>,  // "??" is a card that is not told
        val talon: Int,
        val trumpCard: String?,
        val dealt: Boolean,
        val attacker: Int,              // undefined until dealt
        val defender: Int,              // undefined until dealt
        val table: List<Pair>,
        val taking: Boolean,            // defender pressed take: only throw-ins follow
        val passed: List<Int>,          // who declined to throw since the table last grew
        val bout: Int,
        val drawing: Drawing?,
        val discard: Int,
        val out: List<Int>,
        val end: End?,
        // Left mid-hand: his hand is emptied and he is not in `out`.
        val gone: List<Int> = emptyList(),
    ) {
        val trump: Char? get() = trumpCard?.let { TableCards.suitOf(it) }
    }

    fun start(opts: Options, n: Int) = State(
        opts = opts,
        n = n,
        hands = List(n) { emptyList() },
        talon = opts.deck,
        trumpCard = null,
        dealt = false,
        attacker = 0,
        defender = 1 % n,
        table = emptyList(),
        taking = false,
        passed = emptyList(),
        bout = 0,
        drawing = null,
        discard = 0,
        out = emptyList(),
        end = null,
        gone = emptyList(),
    )

    // The next seat after `from` that still holds cards, or `from` if there is none.
    private fun nextActive(s: State, from: Int, hands: List<List<String>> = s.hands): Int {
        for (i in 1..s.n) {
            val x = (from + i) % s.n
            if (hands[x].isNotEmpty()) return x
        }
        return from
    }

    private fun unbeaten(s: State) = s.table.count { it.d == null }

    /**
     * The first bout allows 5 pairs on the table, every later bout 6.
     */
    private fun capOf(s: State) = if (s.bout == 0) FIRST_CAP else CAP

    private const val CAP = 6

    private const val FIRST_CAP = 5

    /**
     * The main attacker comes first, then seats going round from the defender; empty hands are
     * skipped, and with "neighbors" only the next active seat past the defender may join.
     */
    private fun attackers(s: State): List<Int> {
        val out = mutableListOf(s.attacker)
        for (i in 1 until s.n) {
            val x = (s.defender + i) % s.n
            if (x == s.attacker || x == s.defender) continue
            if (s.hands[x].isEmpty()) continue
            if (s.opts.throwIn == "neighbors" && x != nextActive(s, s.defender)) continue
            out.add(x)
        }
        return out
    }

    /**
     * Example: cap 6, 3 pairs down, defender holds 4 cards with 2 still unbeaten: min(3, 2) = 2
     * more cards may come.
     */
    private fun room(s: State) =
        minOf(capOf(s) - s.table.size, s.hands[s.defender].size - unbeaten(s))

    private fun thrower(s: State): Int? {
        if (room(s) <= 0) return null
        return attackers(s).firstOrNull { it !in s.passed && s.hands[it].isNotEmpty() }
    }

        /**
         * Attacker draws first, then the others going round from the defender, and the defender
         * last; with a short talon the defender may get nothing.
         */
        private fun drawOrder(s: State): List<Int> {
        val pick = mutableListOf(s.attacker)
        for (i in 1 until s.n) {
            val x = (s.defender + i) % s.n
            if (x != s.attacker && x != s.defender && x !in s.out) pick.add(x)
        }
        return (pick + s.defender).filter { it !in s.gone }
    }

    // What the game waits on: a seat and its phase, the dealer, or nothing once it is over.
    sealed interface Wait {
        data class Seat(val seat: Int, val phase: String) : Wait
        data object Dealer : Wait
        data object Over : Wait
    }

    fun wait(s: State): Wait = when {
        s.end != null -> Wait.Over
        !s.dealt || s.drawing != null -> Wait.Dealer
        s.table.isEmpty() -> Wait.Seat(s.attacker, "lead")
        !s.taking && unbeaten(s) > 0 -> Wait.Seat(s.defender, "defend")
        else -> {
            // Reaching this means a state skipped `normalize`; every move passes through it, so a
            // closed bout is never left waiting.
            val t = thrower(s) ?: error("durak: a bout nobody may add to was not ended")
            Wait.Seat(t, "throw")
        }
    }

    // Removes each card from the hand, taking a hidden "??" where the card itself is not there;
    // null if neither is.
    private fun without(hand: List<String>, cards: List<String>): List<String>? {
        val left = hand.toMutableList()
        for (c in cards) {
            val i = left.indexOf(c)
            // An exact match is used before a hidden card, so known cards are spent first.
            val j = if (i >= 0) i else left.indexOf("??")
            if (j < 0) return null
            left.removeAt(j)
        }
        return left
    }

    private fun withHand(s: State, seat: Int, hand: List<String>) =
        s.hands.mapIndexed { i, h -> if (i == seat) hand else h }

    // Ends a bout nobody can add to: the table goes to the defender or the discard, then comes a
    // refill or the next bout.
    private fun normalize(s: State): State {
        if (s.end != null || !s.dealt || s.drawing != null) return s
        if (s.table.isEmpty()) return s
        // A bout stays open while the defender still has cards to answer or someone may still
        // throw.
        if (!s.taking && unbeaten(s) > 0) return s
        if (thrower(s) != null) return s
        // On a take the defender gets both attacks and answers; otherwise they all go to the
        // discard.
        val cards = s.table.flatMap { listOfNotNull(it.a, it.d) }
        val hands = if (s.taking) withHand(s, s.defender, s.hands[s.defender] + cards) else s.hands
        val order = drawOrder(s)
        val now = s.copy(
            hands = hands,
            table = emptyList(),
            taking = false,
            passed = emptyList(),
            discard = s.discard + if (s.taking) 0 else cards.size,
        )
        // Drawing waits for the dealer only when the talon has cards and some drawer is short.
        val needs = now.talon > 0 && order.any { now.hands[it].size < HAND }
        val d = Drawing(order, s.taking, s.defender)
        return if (needs) now.copy(drawing = d) else nextBout(now, d)
    }

    private fun nextBout(s: State, d: Drawing): State {
        // Seats leave only once the talon is empty. Listing `d.order` first puts seats in `out` in
        // the order they drew.
        val empties = if (s.talon == 0) {
            (d.order + (0 until s.n)).distinct().filter {
                s.hands[it].isEmpty() && it !in s.out && it !in s.gone
            }
        } else {
            emptyList()
        }
        val out = s.out + empties
        val have = (0 until s.n).filter { s.hands[it].isNotEmpty() }
        // The game ends when at most one seat holds cards; that seat is the fool, or there is none
        // for a draw.
        if (s.talon == 0 && have.size <= 1) {
            return s.copy(drawing = null, out = out, end = End(have.firstOrNull()))
        }
        // After a take the seat past the defender attacks; otherwise the defender does, if he still
        // holds cards.
        val attacker = if (d.took) {
            nextActive(s, d.defender)
        } else if (s.hands[d.defender].isNotEmpty()) {
            d.defender
        } else {
            nextActive(s, d.defender)
        }
        return s.copy(attacker = attacker, defender = nextActive(s, attacker), bout = s.bout + 1, drawing = null,
            out = out)
    }

    // A player leaving mid-hand: his cards join the discard. Refused unless two other players remain.
    fun drop(s: State, seat: Int): State? {
        if (s.end != null || !s.dealt || seat !in 0 until s.n) return null
        if (seat in s.gone || seat in s.out) return null
        // Two other seats still in play must remain after this one leaves.
        if ((0 until s.n).count { it != seat && it !in s.gone && it !in s.out } < 2) return null
        val x = s.copy(
            hands = withHand(s, seat, emptyList()),
            gone = s.gone + seat,
            discard = s.discard + s.hands[seat].size,
            passed = s.passed - seat,
            drawing = s.drawing?.let { it.copy(order = it.order - seat) },
        )
        // A pending refill goes on without the leaving seat.
        x.drawing?.let { d -> return dropDraw(x, d) }
        if (x.table.isNotEmpty() && seat == s.defender) {
            // The bout ends with the defender gone; its cards go to the discard.
            val cards = x.table.flatMap { listOfNotNull(it.a, it.d) }
            val took = x.copy(table = emptyList(), taking = false, passed = emptyList(),
                discard = x.discard + cards.size)
            // `took` is false and the gone seat's hand is empty, so the seat after him attacks
            // next.
            return dropDraw(took, Drawing(drawOrder(took), false, seat))
        }
        if (x.table.isEmpty()) {
            val have = (0 until s.n).filter { x.hands[it].isNotEmpty() }
            if (x.talon == 0 && have.size <= 1) return x.copy(end = End(have.firstOrNull()))
            // If the attacker left, the seat after him leads.
            val attacker = if (seat == s.attacker) nextActive(x, seat) else s.attacker
            return x.copy(attacker = attacker, defender = nextActive(x, attacker))
        }
        // The ending only lands once the bout really is over: if another attacker may throw, he does.
        return normalize(x)
    }

    // The lowest trump held and its seat; seat 0 and no card when nobody holds a trump.
    fun firstAttacker(hands: List<List<String>>, trump: Char): kotlin.Pair<Int, String?> {
        var best: kotlin.Pair<Int, String>? = null
        hands.forEachIndexed { seat, h ->
            h.forEach { c ->
                val b = best
                if (c != "??" && TableCards.suitOf(c) == trump &&
                    (b == null || TableCards.rankOf(c) < TableCards.rankOf(b.second))
                ) {
                    best = seat to c
                }
            }
        }
        return best?.let { it.first to it.second } ?: (0 to null)
    }

    // Deals the opening hands (`deal`) or the refill after a bout. `t` is the trump card, `first` the
    // first attacker and `low` a card he is known to hold, put in place of a hidden one. The talon
    // card, when secret, is the trump.
    fun applyDeal(s: State, deal: Boolean, t: String?, first: Int, low: String?, source: Source): State? {
        if (!deal) {
            val d = s.drawing ?: return null
            var talon = s.talon
            val hands = s.hands.map { it.toMutableList() }
            for (x in d.order) {
                while (talon > 0 && hands[x].size < HAND) {
                    talon--
                    val c = source.next(x, last = talon == 0)
                    // The last talon card is the face-up trump, so a hidden last card is replaced
                    // by `trumpCard`.
                    hands[x].add(if (talon == 0 && c == "??") s.trumpCard!! else c)
                }
            }
            return nextBout(s.copy(hands = hands, talon = talon), d)
        }
        // Refused once dealt or when the hands would not fit the deck.
        if (s.dealt || s.n * HAND > s.opts.deck) return null
        if (t == null || !TableCards.isCard(t)) return null
        val n = s.n
        val hands = List(n) { mutableListOf<String>() }
        var talon = s.opts.deck
        // One card to each seat per round, six rounds.
        repeat(HAND) {
            repeat(s.n) { seat ->
                talon--
                val c = source.next(seat, last = talon == 0)
                // The talon empties here only when the hands take the whole deck, e.g. 6 seats × 6
                // = 36; the last dealt card is then the trump `t`.
                hands[seat].add(if (talon == 0 && c == "??") t else c)
            }
        }
        if (first !in 0 until s.n) return null
        if (low != null) {
            val h = hands[first]
            // `low` fills a hidden slot in the first attacker's hand, so the lowest trump that
            // chose him is shown there.
            if (low !in h) {
                val i = h.indexOf("??")
                if (i < 0) return null
                h[i] = low
            }
        }
        return s.copy(hands = hands, talon = talon, trumpCard = t, dealt = true, attacker = first,
            defender = (first + 1) % s.n)
    }

    sealed interface Action {
        data class Cards(val kind: String, val cards: List<String>) : Action   // attack | throw | transfer
        data object Take : Action
        data object Pass : Action
        data class Beat(val pairs: List<kotlin.Pair<String, String>>) : Action  // (attacked card, beating card)
    }

    // What the dealer must refuse, as a reason key, or null. A card not held is a refusal.
    fun refusal(s: State, seat: Int, a: Action): String? {
        val w = wait(s)
        if (w !is Wait.Seat) return if (w is Wait.Over) "over" else "dealing"
        if (w.seat != seat) return "not_your_turn"
        val hand = s.hands[seat]
        return when (a) {
            Action.Take -> if (w.phase == "defend") null else "not_now"
            Action.Pass -> if (w.phase == "throw") null else "not_now"
            is Action.Beat -> {
                val open = s.table.filter { it.d == null }.map { it.a }
                when {
                    w.phase != "defend" -> "not_now"
                    a.pairs.isEmpty() -> "not_held"
                    !refusalHas(hand, a.pairs.map { it.second }) -> "not_held"
                    // One attacking card answered twice.
                    a.pairs.map { it.first }.toSet().size != a.pairs.size -> "not_open"   // one card answered twice
                    a.pairs.any { it.first !in open } -> "not_open"
                    a.pairs.any { !beats(it.second, it.first, s.trump) } -> "does_not_beat"
                    else -> null
                }
            }
            is Action.Cards -> when (a.kind) {
                "attack" -> when {
                    w.phase != "lead" -> "not_now"
                    a.cards.isEmpty() || !refusalHas(hand, a.cards) -> "not_held"
                    a.cards.map { TableCards.rankOf(it) }.toSet().size != 1 -> "one_rank"
                    // An attack is capped by the table cap and the defender's hand, e.g. 5 in the
                    // first bout against a hand of 6.
                    a.cards.size > minOf(capOf(s), s.hands[s.defender].size) -> "too_many"
                    else -> null
                }
                "throw" -> {
                    // A throw-in may match the rank of any card on the table, attacking or
                    // answering.
                    val ranks = s.table.flatMap { listOfNotNull(it.a, it.d) }.map { TableCards.rankOf(it) }.toSet()
                    when {
                        w.phase != "throw" -> "not_now"
                        a.cards.isEmpty() || !refusalHas(hand, a.cards) -> "not_held"
                        a.cards.any { TableCards.rankOf(it) !in ranks } -> "rank"
                        a.cards.size > room(s) -> "too_many"
                        else -> null
                    }
                }
                "transfer" -> when {
                    !s.opts.transfer -> "no_transfer"
                    w.phase != "defend" -> "not_now"
                    // Transfer is only allowed before any card on the table is beaten.
                    s.table.any { it.d != null } -> "beaten"
                    a.cards.isEmpty() || !refusalHas(hand, a.cards) -> "not_held"
                    else -> {
                        val rank = TableCards.rankOf(s.table[0].a)
                        val all = a.cards + s.table.map { it.a }
                        when {
                            all.any { TableCards.rankOf(it) != rank } -> "rank"
                            else -> {
                                val next = nextActive(s, seat)
                                val total = s.table.size + a.cards.size
                                // The next active seat must hold as many cards as will face him,
                                // and the table may not pass the cap; `next == seat` means nobody
                                // else holds cards.
                                if (next == seat || s.hands[next].size < total || total > capOf(s)) "too_many" else null
                            }
                        }
                    }
                }
                // A kind no phase takes.
                else -> "unknown"
            }
        }
    }

    fun act(s: State, seat: Int, a: Action): State? {
        if (refusal(s, seat, a) != null) return null
        val hand = s.hands[seat]
        return when (a) {
            // Clearing `passed` gives every thrower a fresh chance to add to the taken pile.
            Action.Take -> normalize(s.copy(taking = true, passed = emptyList()))
            Action.Pass -> normalize(s.copy(passed = s.passed + seat))
            is Action.Beat -> {
                val table = s.table.map { pair ->
                    if (pair.d != null) pair else {
                        val x = a.pairs.firstOrNull { it.first == pair.a }
                        if (x != null) pair.copy(d = x.second) else pair
                    }
                }
                // `refusal` has already checked the cards are held, so `without` is not null here.
                // Answers bring new ranks, so passes are reset.
                normalize(s.copy(hands = withHand(s, seat, without(hand, a.pairs.map { it.second })!!), table = table, passed = emptyList()))
            }
            is Action.Cards -> when (a.kind) {
                "transfer" -> {
                    val next = nextActive(s, seat)
                    // The transferring seat becomes the attacker and the next active seat defends
                    // against the whole table.
                    normalize(s.copy(hands = withHand(s, seat, without(hand, a.cards)!!), attacker = seat,
                        defender = next, table = s.table + a.cards.map { Pair(it) }, passed = emptyList()))
                }
                else -> normalize(s.copy(hands = withHand(s, seat, without(hand, a.cards)!!),
                    table = s.table + a.cards.map { Pair(it) }, passed = emptyList()))
            }
        }
    }

    fun id(a: Action) = when (a) {
        Action.Take -> "take"
        Action.Pass -> "pass"
        is Action.Beat -> "beat:" + a.pairs.joinToString("+") { "${it.first}/${it.second}" }
        is Action.Cards -> "${a.kind}:" + a.cards.joinToString("+")
    }

    // Parses an id as written by `id`; null if it is malformed.
    fun read(id: String): Action? {
        val t = id.trim()
        if (t == "take") return Action.Take
        if (t == "pass") return Action.Pass
        val m = Regex("^(attack|throw|transfer|beat):(.+)$").find(t) ?: return null
        // Blank parts are dropped, so "attack:a++b" reads as two cards.
        val parts = m.groupValues[2].split('+').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        if (m.groupValues[1] == "beat") {
            val pairs = parts.map { p ->
                val halves = p.split('/')
                // Each beat part needs exactly one '/' between two cards.
                if (halves.size != 2 || !halves.all { TableCards.isCard(it) }) return null
                kotlin.Pair(halves[0], halves[1])
            }
            return Action.Beat(pairs)
        }
        if (!parts.all { TableCards.isCard(it) }) return null
        return Action.Cards(m.groupValues[1], parts)
    }

    /**
     * Non-trumps sort before trumps, then by rank, then by the card string so that no two cards
     * compare equal.
     */
    fun byRank(trump: Char?): Comparator<String> =
        compareBy<String>({ if (trump != null && TableCards.suitOf(it) == trump) 1 else 0 }, { TableCards.rankOf(it) }, { it })

    fun legal(s: State, seat: Int): List<Action> {
        val w = wait(s)
        if (w !is Wait.Seat || w.seat != seat) return emptyList()
        // Hidden cards are never offered, and a card held twice is offered once.
        val hand = s.hands[seat].filter { it != "??" }.distinct().sortedWith(byRank(s.trump))
        val ok = { a: Action -> refusal(s, seat, a) == null }
        return when (w.phase) {
            // One card per action; each is checked against `refusal`.
            "lead" -> hand.map<String, Action> { Action.Cards("attack", listOf(it)) }.filter(ok)
            "throw" -> hand.map<String, Action> { Action.Cards("throw", listOf(it)) }.filter(ok) + Action.Pass
            else -> {
                val open = s.table.filter { it.d == null }.map { it.a }
                // Only single-pair beats are offered.
                val beats = open.flatMap { a -> hand.map<String, Action> { Action.Beat(listOf(kotlin.Pair(a, it))) } }.filter(ok)
                val transfers = hand.map<String, Action> { Action.Cards("transfer", listOf(it)) }.filter(ok)
                // Take is always offered while defending.
                beats + transfers + Action.Take
            }
        }
    }

    fun onlyPass(s: State, seat: Int): Boolean {
        val la = legal(s, seat)
        // True when the thrower holds no card that may be added.
        return la.size == 1 && la[0] == Action.Pass
    }

    // The cards are held (a hidden card may stand for one) and none is named twice.
    private fun refusalHas(hand: List<String>, cards: List<String>) =
        without(hand, cards) != null && cards.toSet().size == cards.size

    // Refills under `d` while the talon allows, else starts the next bout.
    private fun dropDraw(x: State, d: Drawing): State =
        if (x.talon > 0 && d.order.any { x.hands[it].size < HAND }) x.copy(drawing = d) else nextBout(x.copy(drawing = null), d)

    // Supplies each dealt card; "??" stands for a card that is not seen, and `last` marks the
    // talon's final card.
    fun interface Source { fun next(seat: Int, last: Boolean): String }
}
