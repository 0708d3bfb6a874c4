/*
 * TableView wraps a TableItem and an optional seat index, defaulting to the human seat, and
 * derives what the screen shows: the rules state from that seat, the result, whose turn it is,
 * status lines for twenty-one and durak, result texts, speech bubbles, seat labels and a rules
 * summary. The eager vals (play, stuck, result, turn) are set once at construction in declaration
 * order, and turn reads over and stuck, so it must stay below them. Most other members are getters
 * that are recomputed on each access. Game getters read play.twentyOne or play.durak and fall back
 * to empty, false or zero when that state is absent. A null me means a spectator.
 */
package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.text.ruPlural

/**
 * Всё, что экран спрашивает о столе, — здесь.
 */
class TableView(
    val table: TableItem,
    val me: Int? = table.humanSeat,
) {
    /**
     * Every game getter below reads this state, so it is computed once for the seat given.
     */
    val play: TableRules.Play = table.play(me)

    /**
     * A getter rather than a stored val, because result is initialised further down and stuck is
     * built before it.
     */
    val over: Boolean get() = result != null

    // "rules" — партия по более новым правилам, "broken" — в записи ход, который здесь не принимается.
    val stuck: String? =
        if (table.newer) "rules"
        else if (play.brokenAt != null) "broken"
        else null

    /**
     * A result stored on the table wins. Otherwise one is built from the play's end, with the log
     * size as the move count, the table's updatedAt and a null last field.
     */
    val result: TableItem.Result? = table.result ?: play.end?.let {
        TableItem.Result(it.winners, it.losers, it.reason, table.log.size, table.updatedAt, null)
    }

    /** Чьё место сейчас ходит; null — партия кончена, остановлена, ждёт игроков или ход за раздающим. */
    val turn: Int? =
        if (!over && stuck == null && !table.waiting && !table.closed)
            (play.wait as? TableRules.Wait.Seat)?.seat else null

    val kind: TableRules.Kind get() = table.kind
    val n: Int get() = table.seats.size

    /**
     * Unlike turn, this does not check table.waiting or table.closed, so it can be true while turn
     * is null.
     */
    val dealing: Boolean get() = !over && stuck == null && play.wait == TableRules.Wait.Dealer

    /**
     * Is true when my seat is flagged host, or when the table json has no "viewer" key. It is
     * always false for a spectator.
     */
    fun isHost(): Boolean = me != null && (table.seats[me].host || table.json["viewer"] == null)

    /** Нас позвали, но мы ещё не сели. */
    val askedHere: Boolean get() = me != null && !isHost() && table.seats[me].pending

    /** Мы за столом, но ходы за нас делает ассистент. */
    val iLeft: Boolean get() = me != null && table.seats[me].standIn != null

    /**
     * Hides the table's waiting flag once any result exists.
     */
    val waiting: Boolean get() = table.waiting && !over

    /**
     * Is false while an assistant stands in for me, even if turn equals my seat.
     */
    val myTurn: Boolean get() = me != null && turn == me && !iLeft

    /**
     * Lists the other seats in cyclic order after mine. For example, n=4 and me=2 gives [3, 0, 1];
     * a spectator counts from 0 and gets [1, 2, 3].
     */
    val others: List<Int> get() = (1 until n).map { ((me ?: 0) + it) % n }

    fun seat(i: Int): TableItem.Seat = table.seats[i]
    /**
     * My seat is always "Вы". Human names are cut down by Delegations.firstName and assistant
     * names are kept whole. Nameless seats fall back by their pending and human flags.
     */
    fun nameOf(i: Int): String =
        if (i == me) "Вы"
        else seat(i).name?.let { if (seat(i).human) Delegations.firstName(it) else it }
            ?: if (seat(i).pending) "Свободное место" else if (seat(i).human) "Друг" else "Ассистент"

    /**
     * Another seat gets its name in the genitive, e.g. "ход …".
     */
    fun whoseMove(i: Int): String = if (i != me) "ход ${Delegations.genitive(nameOf(i))}" else "ваш ход"
    fun assistantOf(i: Int): String? = seat(i).assistant

    // ── двадцатьодно ──
    val s21: TwentyOne.State? get() = play.twentyOne
    /**
     * getOrNull keeps out-of-range seats and missing state harmless: an empty row, false, 0, or 4
     * cards for handCount.
     */
    fun row(i: Int): List<TwentyOne.RowCard> = s21?.rows?.getOrNull(i).orEmpty()
    fun total(i: Int) = TwentyOne.total(row(i))
    fun stood(i: Int) = s21?.stood?.getOrNull(i) == true
    fun bust(i: Int) = s21?.bust?.getOrNull(i) == true
    fun score(i: Int) = s21?.score?.getOrNull(i) ?: 0
    fun handCount(i: Int) = s21?.hands?.getOrNull(i)?.size ?: 4
    /** Рука со своими картами, без закрытых «??». */
    val myHand: List<String> get() = me?.let { s21?.hands?.getOrNull(it)?.filter { c -> c != "??" } }.orEmpty()
    /**
     * Defaults to 3 sets when no options are known; setNo turns the 0-based set counter into a
     * 1-based number.
     */
    val setsToWin: Int get() = s21?.opts?.setsToWin ?: 3
    val setNo: Int get() = (s21?.set ?: 0) + 1

    /** Сет ещё не пошёл. */
    val atStart: Boolean get() = s21?.let { set: TwentyOne.State ->
        set.set == 0 && set.sets.isEmpty() && set.rows.all { it.isEmpty() }
    } == true

    /**
     * Is true only on my own turn, once my own card has been marked played.
     */
    val playedThisTurn: Boolean get() = s21?.played == true && myTurn

    /**
     * Branch order decides the colour. A bust flag, or a total over 20 once the seat stood or is
     * not moving, is Red first. Exactly 20 is Gold. Any other total over 20 is still Red. Then
     * off-turn seats are Stood or Plain, and the seat on turn is Turn.
     */
    fun sumOf(i: Int): Sum = when {
        bust(i) || total(i) > 20 && (stood(i) || turn != i) -> Sum.Red
        total(i) == 20 -> Sum.Gold
        total(i) > 20 -> Sum.Red
        turn != i -> if (stood(i)) Sum.Stood else Sum.Plain
        else -> Sum.Turn
    }

    /**
     * "ровно 20" needs a non-empty row. Overflow is checked before the stood label, so a stood
     * seat over 20 reads "перебор".
     */
    fun sumLabel(i: Int): String? = when {
        total(i) == 20 && row(i).isNotEmpty() -> "ровно 20"
        total(i) > 20 -> "перебор"
        stood(i) -> "стоп"
        else -> null
    }

    /** Легальные ходы на своём ходу; для зрителя и на чужом ходу — пусто. */
    val legal: List<Pair<String, String>> get() =
        if (myTurn) TableRules.legal(play, me!!) else emptyList()

    /**
     * Is set only when it is my turn and my row totals above 20; saving and status rely on it.
     */
    val myOver: Boolean get() = myTurn && me != null && total(me) > 20

    /** Карты руки, которые опускают мой перебор до 20 и ниже. */
    fun saving(): List<String> {
        // The early return also guarantees me is non-null for the me!! below.
        if (!myOver) return emptyList()
        return myHand.filter { c ->
            val t = total(me!!)
            // A card starting with '±' lowers the total by its last digit: total 23 with a card
            // ending in 3 gives 20, so it is kept. Other cards add sideValue, or 0 when it is
            // null.
            if (c[0] == '±') t - c.last().digitToInt() <= 20
            else (TwentyOne.sideValue(c, null) ?: 0) + t <= 20
        }
    }

    /**
     * Branches are checked in order: finished, stuck, dealing, my overflow, my turn, my exact 20
     * or stand while another seat moves, then whose turn. It falls back to an empty pair when
     * nobody is on turn.
     */
    fun status(timeLeft: String?): Pair<String, String> = when {
        over -> resultTitle() to resultLine()
        stuck == "rules" -> "Обновите приложение" to "эта партия по новым правилам"
        stuck != null -> "Партия остановлена" to "в записи ход, который здесь не принимается"
        atStart && dealing -> "Раздаём руки" to "партия до $setsToWin ${winsWord(setsToWin)}"
        dealing -> "Раздаём" to (turn?.let { whoseMove(it) } ?: "карта из колоды")
        // The me != null check smart-casts me for total(me) and stood(me) in this and later
        // branches.
        me != null && myOver -> {
            val s = saving()
            ("${total(me)} — перебор") to
            (if (s.isEmpty()) "своя карта не спасёт"
        else "сыграйте ${s.joinToString(" или ") { TableCards.sideText(it) }}")
        }
        myTurn -> {
            // When a timer text is given it replaces the hint about my own card.
            val s = timeLeft?.let { "осталось $it" }
                ?: if (playedThisTurn) "своя карта сыграна" else "можно сыграть свою карту"
            "Ваш ход" to s
        }
        me != null && total(me) == 20 && turn != null -> "Ровно 20 — стоп" to whoseMove(turn)
        me != null && stood(me) && turn != null -> ("Вы стоите на ${total(me)}") to whoseMove(turn)
        else -> turn?.let { ("Ход ${Delegations.genitive(nameOf(it))}") to
            "сет $setNo · счёт ${scoreLine()}" } ?: ("" to "")
    }

    fun scoreLine(): String {
        // A spectator sees every seat's score joined with " : ". A player sees their own score
        // against the best of the others: scores [1, 2, 0] with me=0 give "1 : 2".
        val me = me ?: return (0 until n).joinToString(" : ") { score(it).toString() }
        return "${score(me)} : ${others.maxOfOrNull { score(it) } ?: 0}"
    }

    // ── дурак ──
    val durakOpts: Durak.Options get() =
        Durak.options(table.options) ?: Durak.Options()

    val dk: Durak.State? get() = play.durak

    val trumpCard: String? get() = dk?.trumpCard
    val trump: Char? get() = dk?.trump
    val stock: Int get() = dk?.talon ?: 0
    val beaten: Int get() = dk?.discard ?: 0
    val pairs: List<Durak.Pair> get() = dk?.table.orEmpty()

    /**
     * Counts only the hand size, closed cards included; it is 0 without durak state.
     */
    fun cardsOf(i: Int) = dk?.hands?.getOrNull(i)?.size ?: 0
    /** Своя рука без закрытых карт, по силе с учётом козыря. */
    val myCards: List<String>
        get() = me?.let { dk?.hands?.getOrNull(it)?.filter { c -> c != "??" }
        }?.sortedWith(Durak.byRank(trump)) ?: emptyList()
    /**
     * Is null unless a seat is awaited. durakStatus compares it with "lead", "defend" and "throw".
     */
    val phase: String? get() = (play.wait as? TableRules.Wait.Seat)?.phase

    val attacker: Int? get() = dk?.attacker
    val defender: Int? get() = dk?.defender
    val taking: Boolean get() = dk?.taking == true
    val outSeats: List<Int> get() = dk?.out.orEmpty()

    /** Легальные ходы дурака; пусто для зрителя и на чужом ходу. */
    private val myActions: List<Durak.Action> get() =
        if (myTurn && dk != null && me != null) Durak.legal(dk!!, me) else emptyList()

    /** Карты, которые сейчас можно сыграть. */
    val playable: Set<String> get() =
        myActions.flatMap {
            // Cards actions give all their cards and Beat actions give the beating card of each
            // pair; any other action gives nothing.
            when (it) {
                is Durak.Action.Cards -> it.cards
                is Durak.Action.Beat -> it.pairs.map { p -> p.second }
                else -> emptyList()
            }
        }.toSet()

    /** Индексы неотбитых пар на столе, которые можно побить этой картой. */
    fun beatTargets(card: String): List<Int> =
        myActions.filterIsInstance<Durak.Action.Beat>()
            .filter { it.pairs[0].second == card }
            .mapNotNull { b ->
                pairs.indexOfFirst { it.a == b.pairs[0].first && it.d == null }
                    .takeIf { it >= 0 }
            }

    /**
     * Matches only a transfer made with exactly this one card.
     */
    fun canTransfer(card: String) = myActions.any {
        it is Durak.Action.Cards && it.kind == "transfer" && it.cards == listOf(card)
    }

    /**
     * Compares the first character as the rank, and keeps only cards that are playable now.
     */
    fun sameRank(card: String): List<String> =
        myCards.filter { it[0] == card[0] && it in playable }

    /**
     * Pass and Take are compared by equality against single Durak.Action values.
     */
    val canPass: Boolean get() = myActions.any { it == Durak.Action.Pass }
    val canTake: Boolean get() = myActions.any { it == Durak.Action.Take }
    /** Следующий за мной, у кого ещё есть карты. */
    val transferTo: Int? get() {
        // Is null for a spectator. It walks clockwise and skips empty hands: n=3, me=1 and an
        // empty seat 2 give 0.
        val me = me ?: return null
        return (1 until n).map { (me + it) % n }.firstOrNull { cardsOf(it) > 0 }
    }

    /** Ранги, уже лежащие на столе. */
    val tableRanks: List<Char> get() =
        pairs.flatMap { listOfNotNull(it.a[0], it.d?.get(0)) }
             .distinct().sortedBy { "23456789TJQKA".indexOf(it) }

    /**
     * Branch order matters. The timer tail is appended only to the lead and defend lines and the
     * own-attacker throw line.
     */
    fun durakStatus(timeLeft: String?): Pair<String, String> {
        val tail = timeLeft?.let { " · $it" } ?: ""
        return when {
            // A loser sees how many cards they were left holding; everyone else sees placeLine.
            over -> "Партия окончена" to (if (me != null && result?.losers?.contains(me) == true)
                "у вас ${cardsWord(cardsOf(me))}" else placeLine())
            stuck == "rules" -> "Обновите приложение" to "эта партия по новым правилам"
            stuck != null -> "Партия остановлена" to "в записи ход, который здесь не принимается"
            // A missing durak state counts as bout 0, so the first deal shows the trump suit, or
            // "под колодой" when trump is null.
            dealing && pairs.isEmpty() && (dk?.bout ?: 0) == 0 ->
                "Раздаём" to "по шесть карт · козырь ${trump?.let { TableCards.suitWord(it) }
                ?: "под колодой"}"
            dealing -> "Добираем" to "из колоды по шесть"
            myTurn && phase == "lead" -> "Ваш ход" to ("ходите любой картой$tail")
            myTurn && phase == "defend" -> "Отбивайтесь" to run {
                // The transfer hint needs the transfer option and at least one playable card that
                // can transfer. Otherwise it shows the attacker's first name and the unbeaten
                // attack cards.
                val t = transferTo.takeIf { durakOpts.transfer && playable.any(::canTransfer) }
                    ?.let { "или переведите → ${Delegations.dative(nameOf(it))}$tail" }
                t ?: ("${attacker?.let { Delegations.firstName(nameOf(it)) + ": " }.orEmpty()}" +
                    pairs.filter { it.d == null }
                        .joinToString(" ") { cardWord(it.a) } + tail)
            }
            myTurn && phase == "throw" && me == attacker && !taking ->
                ("Подкиньте или бито") to "${ranksWords(tableRanks)}$tail"
            myTurn && phase == "throw" && taking ->
                ("Подкиньте вдогонку") to "${nameOf(defender!!)} берёт · ${ranksWords(tableRanks)}"
            myTurn && phase == "throw" ->
                ("Можно подкинуть") to "${ranksWords(tableRanks)}"
            // The lines from here on are for other seats' turns. The defender line says who
            // attacks, with "ходите вы" when that is me.
            turn != null && phase == "defend" ->
                ("Отбивается ${nameOf(turn)}") to "${if (attacker == me) "ходите вы"
                else "ходит ${nameOf(attacker!!)}"}"
            turn != null && taking ->
                ("${nameOf(defender!!)} берёт") to "подкидывают вдогонку"
            turn != null ->
                ("Ход ${Delegations.genitive(nameOf(turn))}") to
                (if (phase == "lead") "заходит" else "подкидывает")
            else -> "" to ""
        }
    }

    /**
     * My place is my index in outSeats, the order seats went out. ORDINAL_M covers indexes 0–5,
     * and index 6 falls back to "7-м".
     */
    private fun placeLine(): String {
        val place = me?.let { outSeats.indexOf(it).takeIf { i -> i >= 0 } }
        val tail = "$n ${ruPlural(n, "игрок", "игрока", "игроков")} · " +
            if (durakOpts.transfer) "переводной" else "подкидной"
        return if (place != null)
            "Вы вышли ${ORDINAL_M.getOrElse(place) { "${place + 1}-м" }} · $tail"
        else tail
    }

    /**
     * Cancellation outranks a draw. A win while an assistant stood in for me counts as Lost, and a
     * spectator gets Drawn.
     */
    val outcome: Outcome? get() {
        val r = result ?: return null
        return when {
            table.cancelled -> Outcome.Cancelled
            r.draw -> Outcome.Drawn
            me != null && me in r.winners && !iLeft -> Outcome.Won
            me == null -> Outcome.Drawn
            else -> Outcome.Lost
        }
    }

    val iResigned: Boolean get() =
        result != null && result!!.reason == "resign" && me != null && me in result!!.losers

    /** Соперник: первый ассистент среди остальных, иначе просто первый. */
    val opponent: Int? get() = others.firstOrNull { seat(it).kind == "assistant" } ?: others.firstOrNull()

    /**
     * Counts log entries that have a seat and an action and are neither aside nor resign, then
     * halves them rounding up: 5 entries give (5+1)/2 = 3.
     */
    val fullMoves: Int get() = (table.log.count { it.s != null && it.a != null
                        && !TableRules.isAside(kind, it.a!!) && it.a != "resign" } + 1) / 2

    fun resultTitle(): String {
        val r = result ?: return ""
        if (table.cancelled) return "Партия отменена"
        if (r.draw) return "Ничья"
        // With more than two seats a resignation names the loser. With two seats it falls through
        // to the winner text.
        if (r.reason == "resign" && n > 2) {
            val loser = r.losers.firstOrNull()
            return if (loser != null)
                if (me != null && loser == me) "Вы сдались"
                else Delegations.firstName(nameOf(loser)).let { "$it ${if (Delegations.feminine(it)) "сдалась" else "сдался"}" }
            else "Партия окончена"
        }
        val win = r.winners.firstOrNull() ?: return "Партия окончена"
        // Like outcome, a win taken by my assistant is not shown as mine.
        if (win == me && !iLeft) return "Вы победили!"
        // Глагол — по полу победителя.
        val name = "${Delegations.firstName(nameOf(win))}"
        val fem = Delegations.feminine(name)
        return when {
            // Only multi-player durak uses "выиграл/выиграла"; every other case uses
            // "победил/победила".
            kind == TableRules.Kind.Durak && n > 2 -> "$name ${if (fem) "выиграла" else "выиграл"}"
            else -> "$name ${if (fem) "победила" else "победил"}"
        }
    }

    fun resultLine(): String {
        val r = result ?: return ""
        if (table.cancelled) return "за столом было пустое место — не в статистике"
        val moves = fullMoves
        // The resignation line is used only when kind is neither a board kind nor twenty-one. For
        // them resignation falls through to the per-kind text.
        if (r.reason == "resign" && !kind.board && kind != TableRules.Kind.TwentyOne) {
            val loser = r.losers.firstOrNull()
            return if (loser == me) "Вы сдались" else
                "${loser?.let { Delegations.firstName(nameOf(it)) } ?: "Соперник"} " +
                    if (loser != null && Delegations.feminine(nameOf(loser))) "сдалась" else "сдался"
        }
        return when (kind) {
            TableRules.Kind.Durak -> "${if (durakOpts.transfer) "переводной" else "подкидной"} · ${durakOpts.deck} карт"
            TableRules.Kind.TwentyOne -> {
                val s = s21 ?: return ""
                // Mine is my set score, or the top score for a spectator; theirs is the best score
                // among the other seats.
                val mine = me?.let { s.score[it] } ?: s.score.max()
                val theirs = s.score.indices.filter { it != me }.maxOfOrNull { s.score[it] } ?: 0
                "$mine : $theirs по сетам"
            }
            TableRules.Kind.Chess -> if (r.reason == "checkmate")
                "мат на $moves-м ходу" else "шахматы · $moves ${ruPlural(moves, "ход", "хода", "ходов")}"
            TableRules.Kind.Draughts -> "шашки · $moves ${ruPlural(moves, "ход", "хода", "ходов")}"
        }
    }

    /** Последняя итоговая реплика не от нас. */
    val endSay: TableItem.Say? get() = if (over)
        /**
         * Only end remarks without a kind are taken, and seats equal to mine are skipped.
         */
        table.says.lastOrNull { (me == null || it.s != me) && it.end && it.kind == null } else null

    fun bubbleOf(i: Int, now: Long): TableItem.Say? {
        // Only the last remark from this seat is considered.
        val s = table.says.filter { it.s == i }.lastOrNull() ?: return null
        // After the game only an end remark stays visible.
        if (over) return if (s.end) s else null
        // A remark with a kind lives BUBBLE_MS. A plain one stays while s.n is at least log size
        // minus 3: with a log of 10, n=7 is shown, and n=6 only within 24 s.
        if (s.kind != null) return if (now - s.at < BUBBLE_MS) s else null
        // Реплика живёт, пока за ней не легло больше трёх ходов, или до BUBBLE_MS * 4.
        return if (s.n >= table.log.size - 3 || now - s.at < BUBBLE_MS * 4) s else null
    }

    enum class Place { Free, Asked, NoAnswer, Seated, Declined, Gone, OwnAssistant,
        FriendAssistant, Host, Me }

    /**
     * Checks run in order: my own seat, then host, seated non-humans as assistants, seated humans,
     * invited seats, and finally declined or gone seats, which only the host sees.
     */
    fun placeOf(i: Int, now: Long): Place {
        val s = seat(i)
        if (i == me && s.host) return Place.Host
        if (i == me && !s.pending) return Place.Me
        if (s.host) return Place.Host
        if (!s.pending && !s.human) {
            // Ассистент чужого человека, если его хозяин — не хозяин стола и не я.
            val sit = s.person
            // An assistant is FriendAssistant when its person is neither the host's person nor
            // mine; otherwise it is OwnAssistant.
            return if (sit != null && sit != table.seats.firstOrNull { it.host }?.person &&
                sit != me?.let { seat(it) }?.person) Place.FriendAssistant else Place.OwnAssistant
        }
        if (!s.pending) return Place.Seated
        if (s.invited != null) {
            val at = s.invitedAt
            // After 15 minutes without an answer an invited seat counts as NoAnswer.
            return if (at != null && now - at > 15 * 60 * 1000L) Place.NoAnswer else Place.Asked
        }
        return when {
            isHost() && s.declined != null -> Place.Declined
            isHost() && s.gone != null -> Place.Gone
            else -> Place.Free
        }
    }

    /** Свободное место, которое займёт пришедший по ссылке. */
    val linkPlace: Int? get() =
        if (!(isHost() && table.link != null)) null
        else table.seats.indexOfFirst { it.pending && it.invited == null }.takeIf { it >= 0 }

    /**
     * Passes 0 for now. Asked and NoAnswer share a branch, so the time does not change the label.
     */
    fun placeName(i: Int): String = when (placeOf(i, 0L)) {
        Place.Me, Place.Host -> if (i == me) "Вы" else seat(i).name ?: "Хозяин"
        Place.Asked, Place.NoAnswer -> seat(i).name?.let { Delegations.firstName(it) } ?: "Друг"
        Place.Declined -> seat(i).declined?.name?.let { Delegations.firstName(it) } ?: "Друг"
        Place.Gone -> seat(i).gone?.name?.let { Delegations.firstName(it) } ?: "Друг"
        // A guest sees "Свободно". The host sees "Позвать", or "По ссылке" for the seat a link
        // visitor would take.
        Place.Free -> if (!isHost()) "Свободно"
                      else if (i != linkPlace) "Позвать" else "По ссылке"
        else -> nameOf(i)
    }

    /**
     * Minutes come from integer division by 60 000, so under a minute the word is just "ждём".
     */
    fun placeWord(i: Int, now: Long): String? = when (placeOf(i, now)) {
        Place.Free -> null
        Place.Me -> "за столом"
        Place.Host -> "хозяин"
        Place.Seated -> "за столом"
        Place.Asked -> seat(i).invitedAt?.let { if ((now - it) / 60_000 >= 1)
                        "ждём · ${(now - it) / 60_000} мин" else "ждём" } ?: "ждём"
        Place.NoAnswer -> seat(i).invitedAt?.let { "не отвечает · ${(now - it) / 60_000} мин" } ?: "не отвечает"
        Place.Declined -> "не сможет"
        Place.Gone -> "не за столом"
        Place.OwnAssistant -> "ассистент"
        // Names the human seat with the same person, in the instrumental case, e.g. "с …".
        Place.FriendAssistant -> {
            val sit = seat(i).person
            val friend = sit?.let { p ->
                table.seats.firstOrNull { it.human && it.person == p }
            }
            friend?.name?.let { "с ${Delegations.instrumental(it)}" }
                ?: "ассистент друга"
        }
    }

    // ── посадочный ──
    val maxSeats: Int get() = when (kind) {
        // The durak seat limit depends on the deck size from the options.
        TableRules.Kind.Durak -> Durak.seatsMax(durakOpts.deck)
        TableRules.Kind.TwentyOne -> 4
        TableRules.Kind.Chess, TableRules.Kind.Draughts -> 2
    }
    /**
     * Pending seats are not counted as seated; free places are pending seats with nobody invited.
     */
    val seatedCount: Int get() = table.seats.count { !it.pending }
    val freePlaces: List<Int> get() = table.seats.indices.filter { seat(it).pending && seat(it).invited == null }
    val askedNames: List<String> get() = table.seats.filter { it.pending && it.invited != null }.mapNotNull { it.name }
    val hostName: String get() = table.seats.firstOrNull { it.host }?.name ?: "хозяин стола"
    /** Имя хозяина в винительном падеже. */
    val hostAwaited: String get() {
        // Takes the first word of the host's trimmed name; a blank or missing name gives "хозяина
        // стола".
        val name = table.seats.firstOrNull { it.host }?.name?.trim()
            ?.substringBefore(' ')?.takeIf { it.isNotBlank() }
        return name?.let { Delegations.accusative(it) } ?: "хозяина стола"
    }

    /** Правила одной строкой, без цвета. */
    val rulesShort: String get() = if (kind == TableRules.Kind.Durak)
        /**
         * Durak gives variant and deck; other kinds reuse rulesLine with the colour word filtered
         * out.
         */
        listOf(if (durakOpts.transfer) "Переводной" else "Подкидной", durakOpts.deck.toString())
            .joinToString(" · ") else
        rulesLine.split(" · ").filter { it != colourWord }.joinToString(" · ")

    val rulesLine: String get() {
        // Used for non-board kinds in seconds only. Board kinds switch to whole minutes from 60 s,
        // so 90 gives "1 мин", while 45 gives "45 с".
        val timer = table.timer.takeIf { it > 0 }?.let { "$it с" }
        val parts = when (kind) {
            // "соседи" is added only when throwIn equals "neighbors".
            TableRules.Kind.Durak -> listOf(if (durakOpts.transfer) "Переводной" else "Подкидной",
                durakOpts.deck.toString()) +
                listOfNotNull("соседи".takeIf { durakOpts.throwIn == "neighbors" })
            TableRules.Kind.TwentyOne -> listOf("До $setsToWin ${winsWord(setsToWin)}")
            TableRules.Kind.Chess -> listOf("Классика", colourWord)
            TableRules.Kind.Draughts -> listOf("Русские", colourWord)
        }
        // На доске таймер от минуты показываем в минутах.
        val time = if (kind.board) table.timer
            .takeIf { it > 0 }?.let { if (it < 60) "$it с" else "${it / 60} мин" } else timer
        // A zero timer adds no part to the line.
        return (parts + listOfNotNull(time)).joinToString(" · ")
    }

    /** Цвет своих фигур; до начала партии гость видит цвет, обратный выбранному хозяином. */
    private val colourWord: String get() = if (!table.waiting && me != null)
        (if (me != 0) "чёрные" else "белые") else
        when (table.options["color"] as? String) {
            "black" -> "чёрные"
            "random" -> "по жребию"
            else -> "белые"
        }.let { c ->
            if (isHost()) c
            else when (c) {
                "белые" -> "чёрные"
                "чёрные" -> "белые"
                else -> c
            }
        }

    /**
     * The colours sumOf returns for a twenty-one total.
     */
    enum class Sum { Plain, Turn, Stood, Gold, Red }
    enum class Outcome { Won, Lost, Drawn, Cancelled }

    companion object {
        /**
         * A remark with a kind lives 6 s; a plain remark can stay up to four times that.
         */
        const val BUBBLE_MS = 6_000L

        /**
         * Indexed by the 0-based place from outSeats; it has six entries.
         */
        val ORDINAL_M = listOf("первым", "вторым", "третьим", "четвёртым", "пятым", "шестым")

        /**
         * Keyed by the rank character of a card, with 'T' for ten; ranksWords prints any unknown
         * rank as its own character.
         */
        private val RANK_PLURAL = mapOf('2' to "двойки", '3' to "тройки", '4' to "четвёрки",
            '5' to "пятёрки", '6' to "шестёрки", '7' to "семёрки", '8' to "восьмёрки",
            '9' to "девятки", 'T' to "десятки", 'J' to "вальты", 'Q' to "дамы", 'K' to "короли", 'A' to "тузы")

        /**
         * ruPlural picks among three forms; here the last two are the same.
         */
        fun winsWord(n: Int) = ruPlural(n, "победы", "побед", "побед")

        fun cardsWord(n: Int) = "$n ${ruPlural(n, "карта", "карты", "карт")}"

        /**
         * Appends U+FE0E, the variation selector that requests text rather than emoji presentation
         * of the suit sign.
         */
        fun cardWord(c: String) = TableCards.rankText(c) + (c.getOrNull(1)?.let { TableCards.suitSign(it) } ?: "") + "\ufe0e"

        /**
         * An empty rank list reads "нечем".
         */
        fun ranksWords(ranks: List<Char>) = ranks.joinToString(" и ") { RANK_PLURAL[it] ?: it.toString() }
            .ifEmpty { "нечем" }
    }
}
