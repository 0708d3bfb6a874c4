package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import com.zenmerex.app.core.games.DrawOffer
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameMoveEntry
import com.zenmerex.app.core.games.GameResult
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import com.zenmerex.app.core.grants.SeatLook
import com.zenmerex.app.core.model.int
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Стол как он есть: только чтение полей из json.
 */
class TableItem(val json: JsonObject) {
  /**
   * Every getter re-reads json on each access. A missing id throws here.
   */
  val id: String get() = json["id"].str!!
  /**
   * Throws if "game" is missing or TableRules.Kind.of does not recognise it.
   */
  val kind: TableRules.Kind get() = TableRules.Kind.of(json["game"].str)!!
  /** Версия правил; 0, если не указана. */
  val rules: Int get() = json["rules"].long?.toInt() ?: 0

  /**
   * With no options field this is an empty map, so timer reads 0.
   */
  val options: Map<String, Any?> get() = json["options"].obj?.mapValues { plain(it.value) } ?: emptyMap()

  /**
   * Each seat entry must be an object, or this throws.
   */
  val seats: List<Seat> get() = json["seats"].arr?.map { Seat(it.obj!!) } ?: emptyList()

  val dealer: String get() = json["dealer"].str.orEmpty()
  val commit: String? get() = json["commit"].str
  /**
   * Only presence counts, so an empty commit string still means started.
   */
  val started: Boolean get() = commit != null

  /**
   * Each log entry must be an object, or this throws.
   */
  val log: List<TableRules.Entry> get() = json["log"].arr?.map { entryOf(it.obj!!) } ?: emptyList()
  /**
   * Say.from may return null; those entries are dropped without error.
   */
  val says: List<Say> get() = json["says"].arr?.mapNotNull { Say.from(it) } ?: emptyList()

  /**
   * An explicit JSON null counts as no result, so over stays false.
   */
  val result: Result? get() = json["result"].takeIf { it !is JsonNull }?.obj?.let { Result.from(it) }
  val over: Boolean get() = result != null
  val reveal: JsonObject? get() = json["reveal"].obj
  val chat: String? get() = json["chat"].str
  /** Время создания и последнего изменения; 0, если нет. */
  val createdAt: Long get() = json["createdAt"].long ?: 0L
  val updatedAt: Long get() = json["updatedAt"].long ?: 0L
  /** Лимит хода из options; 0 — не задан. */
  val timer: Int get() = (options["timer"] as? Number)?.toInt() ?: 0

  /** Открытые карты места seat. */
  fun ownCards(seat: Int): List<String> =
    json["open"].obj?.get(seat.toString()).obj
      ?.get("cards").arr?.mapNotNull { it.str } ?: emptyList()

  /** Колода места seat; null, если её нет. */
  fun ownDeck(seat: Int): List<String>? =
    json["open"].obj?.get(seat.toString()).obj
      ?.get("deck").arr?.mapNotNull { it.str }

  /**
   * Моё место: viewer со стола, иначе место ведущего, иначе первое место
   * человека, которое не ждёт ответа. null — места нет.
   */
  val humanSeat: Int?
    get() = json["viewer"].long?.toInt()
      ?: seats.indexOfFirst { it.host }.takeIf { it >= 0 }
      ?: seats.indexOfFirst { it.human && !it.pending }.takeIf { it >= 0 }

  /**
   * Only an explicit true counts; a missing field or false both read as false.
   */
  val waiting: Boolean get() = json["waiting"].bool == true
  /** Есть хоть одно место, ждущее игрока. */
  val hasEmptyPlace: Boolean get() = seats.any { it.pending }
  /** Когда набор заполнился — от него идёт отсчёт. */
  val fullAt: Long? get() = json["fullAt"].long
  /**
   * Only an explicit true counts, the same as waiting.
   */
  val hold: Boolean get() = json["hold"].bool == true
  /**
   * Any numeric value marks the table closed, even 0. A missing field leaves it open.
   */
  val closed: Boolean get() = json["closed"].long != null
  /**
   * Конец отсчёта перед стартом: fullAt + COUNTDOWN_MS, пока стол ждёт, полон,
   * не закрыт и не придержан; иначе null.
   */
  val countdownEnd: Long?
    get() = fullAt?.takeIf { waiting && !over && !closed && !hold && !hasEmptyPlace && seats.size >= 2 }
      ?.let { it + COUNTDOWN_MS }
  /** Хоть кто-то занял место, кроме моего. */
  val anyoneSat: Boolean get() = seats.withIndex().any { (i, s) -> i != humanSeat && !s.pending }
  /** Есть место, ждущее ответа на приглашение. */
  val anyoneAsked: Boolean get() = seats.any { it.pending && it.invited != null }
  /** Закрыт, или уже не ждёт, а места так и не заполнены. */
  val ghost: Boolean get() = closed || (!waiting && hasEmptyPlace)
  /** Есть итог, но стол так и не был сыгран (ghost). */
  val cancelled: Boolean get() = over && ghost
  val server: Boolean get() = json["server"].bool == true
  /**
   * Null when missing, so waitingSince falls back to createdAt.
   */
  val startedAt: Long? get() = json["startedAt"].long
  /** С какого момента ждём: последний ход, иначе старт, иначе создание. */
  val waitingSince: Long get() = log.lastOrNull()?.at ?: startedAt ?: createdAt
  /** Почему закрыто. */
  val closedWhy: String? get() = json["closedWhy"].str

  companion object {
    const val PREFIX = "@zenmerex/table/v1/"
    const val RULES = 1
    const val BY_APP = "app"

    const val SAYS_MAX = 120
    const val SAY_MAX_CHARS = 280

    const val REACTION_GAP_MS = 3_000L

    /** Длительность отсчёта перед стартом. */
    const val COUNTDOWN_MS = 3_500L

    const val VIEWER = "viewer"
    val TIMERS = listOf(15, 30, 60, 120)

    /** Срок жизни лобби — 30 минут. */
    const val LOBBY_TTL_MS = 30 * 60_000L
    private val BOARD_TIMERS = listOf(30, 60, 120, 300, 600)

    /* Готовые фразы чата. */
    private val PHRASES = listOf("Привет!", "Удачи!", "Ход за тобой", "Хороший ход!", "Ну ты даёшь", "Думаю…", "Ой",
      "Сейчас отыграюсь", "Спасибо за игру", "Реванш?")

    /* Реакции. */
    private val EMOJI = listOf("👍", "😂", "😮", "😎", "🤔", "😤", "👏", "🔥", "😄", "🙏")

        /**
         * Seat 0 plays White and every other seat plays Black.
         */
        private fun asBoardGameSide(seat: Int): Side =
            if (seat == 0) Side.White else Side.Black

        private fun asBoardGamePlayer(table: TableItem, i: Int): GamePlayer {
            val seat = table.seats.getOrNull(i)
            // These labels, for seat 0 and for every other seat, follow the sides in
            // asBoardGameSide. They are used when the seat is missing or has no name.
            val fallbackLabel = if (i == 0) "Белые" else "Чёрные"
            return GamePlayer("human", seat?.name ?: fallbackLabel)
        }

        /** Player at seat [i], where [m] is the local human's seat. */
        private fun asBoardGameOfPlayer(table: TableItem, m: Int, i: Int): GamePlayer {
            val seat = table.seats.getOrNull(i)
            // The local seat always counts as human. A missing seat counts as "person" with no
            // name.
            return if (i == m) GamePlayer("human", seat?.name)
            else if (seat != null && seat.kind == "assistant") GamePlayer("assistant", seat.name, seat.assistant)
            else GamePlayer("person", seat?.name)
        }
    

        fun from(json: JsonElement?): TableItem? {
            val o = getObj(json) ?: return null
            if (getLong(o["v"]) != 1L) return null
            if (getStr(o["id"]).isNullOrEmpty() || TableRules.Kind.of(getStr(o["game"])) == null
                || getLong(o["rules"]) == null
            ) return null
            val seats = getArr(o["seats"])?.map { getObj(it) }
            if (seats == null || seats.size < 2 || seats.any { s ->
                    val k = getStr(s?.get("kind"))
                    // Because && binds tighter than ||, a seat is rejected when its kind is
                    // neither "human" nor "assistant", or when it is an assistant without an
                    // "assistant" name.
                    k != "human" && k != "assistant" || (k == "assistant" && getStr(s?.get("assistant")) == null)
                }
            ) return null
            // A missing log gives null, which fails "!= true", so the log must be present and
            // every entry needs a numeric "at".
            if (getArr(o["log"])?.all { getLong(getObj(it)?.get("at")) != null } != true) return null
            if (getStr(o["dealer"]) == null || getLong(o["createdAt"]) == null
                || getLong(o["updatedAt"]) == null || getObj(o["options"]) == null
            ) return null
            val result = o["result"]
            if (result != null && result !is JsonNull && getObj(result)?.let { Result.from(it) } == null) return null
            return TableItem(o)
        }

        /** Log entry → TableRules.Entry. */
        fun entryOf(o: JsonObject): TableRules.Entry = TableRules.Entry(
            s = getLong(o["s"])?.toInt(), a = getStr(o["a"]), d = getStr(o["d"]), t = getStr(o["t"]),
            first = getLong(o["first"])?.toInt(), low = getStr(o["low"]),
            c = getLong(o["c"])?.toInt(), at = getLong(o["at"]) ?: 0, by = getStr(o["by"]),
        )

        // ---------- constructors ----------

        fun new_(
            id: String, kind: TableRules.Kind, seats: List<JsonObject>, dealer: String, now: Long,
            options: Map<String, JsonElement> = emptyMap(), deck: List<String>? = null,
            chat: String? = null, waiting: Boolean = false,
        ): TableItem? {
            // options as plain values for the seat-count check
            val opts = options.mapValues { (_, v) -> plain(v) }
            val e = TableRules.seats(kind, opts) ?: return null
            // The seat count must fall in the allowed range for this game and options, and
            // assistant names must be distinct. Seats without an "assistant" name are not counted.
            if (seats.size !in e || seats.mapNotNull { getStr(it["assistant"]) }.toSet().size != seats.mapNotNull { getStr(it["assistant"]) }.size) return null
            val timer = (options["timer"] as? JsonPrimitive)?.longOrNull?.toInt()
            // A timer of 0 is accepted alongside the listed values.
            if (timer != null && timer != 0 && timer !in TIMERS) return null
            // seat that receives the opening deck: the host, else the first non-pending human
            val host = seats.indexOfFirst { getBool(it["host"]) == true }.takeIf { it >= 0 }
                ?: seats.indexOfFirst { getStr(it["kind"]) == "human" && getBool(it["pending"]) != true }
            // A deck is only allowed for TwentyOne, must pass isSideDeck, and needs a receiving
            // seat. The index is -1 when there is no host and no non-pending human.
            if (deck != null && (kind != TableRules.Kind.TwentyOne || !TableCards.isSideDeck(deck) || host < 0)) return null
            val item = buildMap<String, JsonElement> {
                put("v", JsonPrimitive(1)); put("id", JsonPrimitive(id))
                put("game", JsonPrimitive(kind.key)); put("rules", JsonPrimitive(1))
                put("options", JsonObject(options)); put("seats", JsonArray(seats)); put("dealer", JsonPrimitive(dealer))
                // "open" is keyed by the seat index as a string, e.g. "0".
                if (deck != null) put("open", JsonObject(mapOf(host.toString() to JsonObject(mapOf(
                    "deck" to JsonArray(deck.map(::JsonPrimitive))
                )))))
                put("log", JsonArray(emptyList()))
                if (chat != null) put("chat", JsonPrimitive(chat))
                // Any pending seat forces waiting even when it was not requested.
                if (waiting) put("waiting", JsonPrimitive(true)) else if (seats.any { getBool(it["pending"]) == true }) put("waiting", JsonPrimitive(true))
                put("createdAt", JsonPrimitive(now)); put("updatedAt", JsonPrimitive(now))
                put("by", JsonPrimitive("app")); put("updatedBy", JsonPrimitive("app"))
            }
            return TableItem(JsonObject(item))
        }

        /**
         * Strings keep their content. Other primitives are tried as boolean, then long, then
         * double, so 3 becomes 3L and 2.5 stays 2.5. Arrays and objects become null.
         */
        private fun plain(v: JsonElement): Any? = when (v) {
            is JsonPrimitive -> if (v.isString) v.content else v.booleanOrNull ?: v.longOrNull ?: v.doubleOrNull
            else -> null
        }
    

        /** Merges [mine] into [theirs], applying what [mine] changed since [base]. */
        fun merge(base: TableItem?, mine: TableItem, theirs: TableItem): TableItem {
            // Without a common base, mine's changes cannot be told apart, so theirs wins whole.
            if (base == null) return theirs
            var out = theirs
            // Says only mine has are appended; the list keeps the last 120.
            val baseSays = base.says.toSet()
            // Says already in base or theirs are skipped, so a say is never appended twice.
            val newSays = mine.says.filter { it !in baseSays && it !in theirs.says }
            if (newSays.isNotEmpty()) {
                out = out.with("says" to JsonArray(
                    (out.json["says"].arr.orEmpty() + newSays.map { it.toJson() }).takeLast(120)))
            }
            // Seats are matched by index, which only holds when no side added or removed a place.
            val sameSeatCount = mine.seats.size == base.seats.size && theirs.seats.size == base.seats.size

            // Invitations new on mine are sent again where that seat is still pending.
            if (sameSeatCount) {
                for ((i, s) in mine.seats.withIndex()) {
                    val was = s.invited ?: continue
                    if (base.seats.getOrNull(i)?.invited == was) continue
                    if (out.seats.getOrNull(i)?.pending != true) continue
                    // An invite that fails leaves that seat as it was and moves on.
                    out = (out.invite(i, was, s.name.orEmpty(), s.invitedKey, mine.updatedAt) as? Change.Done)?.table ?: continue
                }
            }

            // Invitations revoked on mine are revoked on the merged table too.
            if (sameSeatCount) {
                for ((i, s) in mine.seats.withIndex()) {
                    val person = base.seats.getOrNull(i)?.invited ?: continue
                    if (s.invited == null && s.revoked?.person == person && out.seats.getOrNull(i)?.invited == person) {
                        out = (out.revoke(i, mine.updatedAt) as? Change.Done)?.table ?: continue
                    }
                }
            }

            // Setup changes from mine apply only while the table is still waiting.
            if (base.waiting && out.waiting) {
                val mineSeatsJson = mine.json["seats"]?.arr.orEmpty()
                val sameSeats = mine.seats.size == base.seats.size && out.seats.size == base.seats.size
                // Places mine removed are taken from the last pending seat without an invitation.
                if (mine.seats.size < base.seats.size) {
                    repeat(base.seats.size - mine.seats.size) {
                        // Places are taken from the end; if no pending seat without an invitation
                        // is left, fewer places are removed than mine dropped.
                        val tail = out.seats.indexOfLast { it.pending && it.invited == null }
                        if (tail >= 0) out = (out.removePlace(tail, mine.updatedAt) as? Change.Done)?.table ?: return@repeat
                    }
                }
                // Assistants seated or removed on mine follow to the same seats.
                if (sameSeats) {
                    for ((i, s) in mine.seats.withIndex()) {
                        val was = base.seats.getOrNull(i)
                        if (s.kind == "assistant" && s.person == null &&
                            was?.assistant != s.assistant && was?.pending == true) {
                            val obj = mineSeatsJson.getOrNull(i)?.obj
                            if (obj != null) {
                                out = (out.seatAssistant(i, obj, mine.updatedAt, chat = mine.chat) as? Change.Done)?.table ?: out
                            }
                        }
                        // A seat base had as an assistant that mine left pending is freed.
                        if (was?.kind == "assistant" && was.person == null && s.pending) {
                            out = (out.freePlace(i, mine.updatedAt) as? Change.Done)?.table ?: continue
                        }
                    }
                }
                // Zero when mine has as many or fewer seats than base.
                val added = (mine.seats.size - base.seats.size).coerceAtLeast(0)
                repeat(added) {
                    out = (out.addPlace(6, mine.updatedAt) as? Change.Done)?.table ?: return@repeat
                }
                // Options changed on mine replace the merged ones.
                if (mine.json["options"] != base.json["options"]) {
                    val options = mine.json["options"].obj.orEmpty()
                    out = (out.withOptions(options, mine.updatedAt) as? Change.Done)?.table ?: out
                }
                if (mine.hold && !base.hold) {
                    out = (out.holdStart(mine.updatedAt) as? Change.Done)?.table ?: out
                }
                if (mine.closed && !base.closed) {
                    out = (out.close(mine.updatedAt) as? Change.Done)?.table ?: out
                }
                // A link set on mine is taken only where theirs still has the base one.
                val link = mine.link
                if (link != null && link != base.link && theirs.link == base.link) {
                    out = (out.withLink(link) as? Change.Done)?.table ?: out
                }
                // A countdown theirs has not started takes the start time from mine.
                if (out.fullAt != null && theirs.fullAt == null) {
                    mine.fullAt?.let { out = out.countdownFrom(it) }
                }
            }
            // The look mine picked for its own seat is applied when it differs from base.
            mine.humanSeat?.let { s ->
                val pick = mine.seats.getOrNull(s)?.look ?: return@let
                if (pick != base.seats.getOrNull(s)?.look)
                    out = (out.withLook(s, pick, mine.updatedAt) as? Change.Done)?.table ?: out
            }
            // A start on mine starts the merged table.
            if (base.waiting && !mine.waiting && out.waiting) {
                out = (out.startNow(mine.updatedAt) as? Change.Done)?.table ?: out
            }
            // Leaving and coming back on mine are applied seat by seat.
            for ((i, s) in mine.seats.withIndex()) {
                val was = base.seats.getOrNull(i)?.standIn
                // Only the switch against base counts, so a seat left on both sides is not left
                // again.
                if (s.standIn != null && was == null)
                    out = (out.leave(i, s.standIn!!, mine.updatedAt) as? Change.Done)?.table ?: continue
                if (s.standIn == null && was != null)
                    out = (out.comeBack(i, mine.updatedAt) as? Change.Done)?.table ?: continue
            }
            // Moves mine appended to a log theirs left unchanged are replayed on the merged table.
            val baseLog = base.json["log"].arr.orEmpty()
            val mineLog = mine.json["log"].arr.orEmpty()
            val tail = mineLog.drop(baseLog.size)
            // Moves are replayed only when mine's log extends base unchanged and theirs added
            // nothing; otherwise mine's moves are dropped, not interleaved.
            if (tail.isNotEmpty() && mineLog.take(baseLog.size) == baseLog &&
                theirs.json["log"].arr.orEmpty() == baseLog) {
                for (e in tail) {
                    val entry = entryOf(e.obj!!)
                    // A move that cannot be applied stops the replay and keeps the moves applied
                    // so far; this is the last step, so nothing else is skipped.
                    val seat = entry.s ?: return out
                    out = if (entry.a == "resign") {
                        (out.resign(seat, entry.at, entry.by ?: "app") as? Change.Done)?.table ?: return out
                    } else {
                        (out.act(seat, entry.a ?: return out, out.log.size, entry.at, entry.by ?: "app") as? Change.Done)?.table ?: return out
                    }
                }
            }
            return out
        }
    
  }

    val session: String? get() = json["session"].getStr()

    /** The table's link, or null when it is missing or lacks a key or lookup. */
    val link: Link? get() {
        // A missing key or lookup returns null from the whole getter, not just from the let, while
        // a missing "at" reads as 0.
        return json["link"].getObj()?.let { o ->
            Link(
                o["key"].getStr() ?: return null,
                o["lookup"].getStr() ?: return null,
                o["at"].getLong() ?: 0L,
                o["sealed"].getStr(),
            )
        }
    }

    /**
     * This table as a two-player board game, or null when its kind has no
     * board game or the replay has no board.
     */
    fun asBoardGame(): GameItem? {
        val game = kind.game ?: return null
        val p = play(humanSeat)
        val b = p.board ?: return null
        // Resignations and aside actions are not board moves, and taking at most b.ids.size
        // entries keeps the list no longer than the replayed board's history.
        val moves = log
            .filter { it.s != null && it.a != null && it.a != "resign" && !TableRules.isAside(kind, it.a!!) }
            .take(b.ids.size)
            .map { GameMoveEntry(it.a!!, it.at, it.by) }
        // The stored result wins over the replay's end. A draw or several winners gives a null
        // side with the reason kept.
        val end = result?.let { (it.winners.singleOrNull()?.let { w -> asBoardGameSide(w) } to it.reason) }
            ?: p.end?.let { (it.winners.singleOrNull()?.let { w -> asBoardGameSide(w) } to it.reason) }
        return GameItem(
            id = id, kind = game,
            white = asBoardGamePlayer(this, 0),
            black = asBoardGamePlayer(this, 1),
            moves = moves,
            drawOffer = b.offer?.let { DrawOffer(asBoardGameSide(it), b.ids.size, log.lastOrNull()?.at ?: updatedAt) },
            result = end?.let { (w, why) -> GameResult(w, why, b.ids.size, result?.at ?: updatedAt) },
            createdAt = createdAt, updatedAt = updatedAt,
        )
    }

    /** [asBoardGame] with the players seen from seat [me]; null when [me] is null. */
    fun asBoardGameOf(me: Int?): GameItem? {
        val g = asBoardGame() ?: return null
        if (me == null) return null
        return g.copy(
            white = asBoardGameOfPlayer(this, me, 0),
            black = asBoardGameOfPlayer(this, me, 1),
        )
    }

    /**
     * Whether this is an honest win by [person]: a server table with one
     * winner and one loser, the winner a human seat held by [person], no
     * stand-ins on either seat.
     */
    fun honestWinBy(person: String?): Boolean {
        val r = result ?: return false
        if (!server || person == null || r.winners.size != 1 || r.losers.size != 1) return false
        val w = seats.getOrNull(r.winners[0]) ?: return false
        val l = seats.getOrNull(r.losers[0]) ?: return false
        if (!w.human || w.person != person) return false
        if (w.standIn != null || l.standIn != null) return false
        // A loss on the clock, or a bot's hand, is not a win to be paid for.
        if (log.any { it.s == r.losers[0] && (it.by == "timer" || it.by == "bot") }) return false
        return true
    }

    /** Replay the log from this seat's own knowledge — no one else's cards ride along. */
    fun play(me: Int? = humanSeat): TableRules.Play = TableRules.replay(
        kind, options, seats.size, log,
        TableRules.Knowledge.Seat(me, me?.let { ownCards(it) } ?: emptyList()),
    )

    /** Replay with every hand the dealer would have seen. */
    fun playAll(): TableRules.Play? {
        val seed = reveal?.get("seed").getStr() ?: return null
        // Each seat's deck comes from its own deck, then the revealed deck keyed by the seat index
        // as a string, then the default side deck.
        val decks = seats.indices.associateWith { i ->
            ownDeck(i) ?: reveal!!["decks"].getObj()?.get(i.toString()).getArr()?.mapNotNull { it.getStr() }
                ?: TableCards.DEFAULT_SIDE_DECK
        }
        return TableRules.replay(kind, options, seats.size, log, TableRules.Knowledge.Dealer(seed, decks))
    }

    /** Whether the revealed seed matches the commit recorded for this table. */
    val revealHolds: Boolean get() {
        val seed = reveal?.get("seed").getStr() ?: return false
        return commit != null && TableCards.seedCommit(id, seed) == commit
    }

    /** Written under rules other than the ones this build knows. */
    val newer: Boolean get() = rules != 1

    /**
     * Builds a new TableItem from a copied map and leaves this one as it was.
     */
    private fun with(vararg patch: Pair<String, JsonElement?>): TableItem {
        val m = json.toMutableMap()
        // A null value removes the key rather than storing a JSON null, so a patch can clear a
        // field.
        for ((k, v) in patch) if (v == null) m.remove(k) else m[k] = v
        return TableItem(JsonObject(m))
    }

    private fun appended(entry: JsonObject, now: Long, by: String): TableItem =
        with("log" to JsonArray((json["log"].getArr() ?: emptyList()) + entry),
            "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))

    private fun withSay(seat: Int, text: String?, now: Long, kind: String? = null): TableItem {
        // Runs of whitespace become one space before trimming and the 280-character cap, so "  hi
        // \n there " becomes "hi there".
        val t = text?.replace(Regex("\\s+"), " ")?.trim()?.take(280)
        // Text that is empty after trimming leaves the table unchanged.
        if (t.isNullOrEmpty()) return this
        val say = Say(seat, t, log.size, now, over, kind)
        // Only the newest 120 says are kept, and the oldest drop off first.
        return with("says" to JsonArray(((json["says"].getArr() ?: emptyList()) + say.toJson()).takeLast(120)))
    }

    /// A seat's move, refused unless it is that seat's turn and legal;
    /// the mover's words ride along.
    fun act(seat: Int, id: String, n: Int, now: Long, by: String = "app", say: String? = null): Change {
        if (over) return Change.Refused("over")
        if (newer) return Change.Refused("rules")
        // The caller must have seen exactly the current log, so a move made against an older view
        // is refused.
        if (n != log.size) return Change.Refused("stale")
        val p = play(seat)
        if (p.brokenAt != null) return Change.Refused("broken")
        if (p.end != null) return Change.Refused("over")
        // While the dealer is due, no seat may act.
        if (p.wait is TableRules.Wait.Dealer) return Change.Refused("dealing")
        // Moves set aside skip the turn check but must still pass allowed().
        if (!TableRules.isAside(kind, id) &&
            (p.wait as? TableRules.Wait.Seat)?.seat != seat
        ) return Change.Refused("not_your_turn")
        if (!TableRules.allowed(p, seat, id)) return Change.Refused("illegal_move")
        val moved = appended(JsonObject(mapOf("s" to JsonPrimitive(seat), "a" to JsonPrimitive(id), "at" to JsonPrimitive(now), "by" to JsonPrimitive(by))), now, by)
        // The end is judged on the move alone, before any words are added.
        return Change.Done(moved.withSay(seat, say, now).withEnd(moved.play(seat).end, now, by))
    }

    /// A seated participant gives up; every other seat wins.
    fun resign(seat: Int, now: Long, by: String = "app"): Change {
        if (over) return Change.Refused("over")
        if (newer) return Change.Refused("rules")
        val next = appended(JsonObject(mapOf("s" to JsonPrimitive(seat), "a" to JsonPrimitive("resign"), "at" to JsonPrimitive(now), "by" to JsonPrimitive(by))), now, by)
        // Resigning needs no turn and is recorded as a log entry before the end is set.
        return Change.Done(next.withEnd(TableRules.End(winners = seats.indices.filter { it != seat }, losers = listOf(seat), reason = "resign"), now, by))
    }

    private fun withEnd(end: TableRules.End?, now: Long, by: String): TableItem {
        // An existing result is never replaced.
        if (end == null || over) return this
        return with(
            "result" to JsonObject(
                mapOf(
                    "winners" to JsonArray(end.winners.map(::JsonPrimitive)),
                    "losers" to JsonArray(end.losers.map(::JsonPrimitive)),
                    "reason" to JsonPrimitive(end.reason),
                    "n" to JsonPrimitive(log.size),
                    "at" to JsonPrimitive(now),
                    "by" to JsonPrimitive(by),
                ),
            ),
        )
    }

    // ── seats ──

    /// One seat, appearance only. Refused once the game is over.
    fun withLook(seat: Int, look: SeatLook, now: Long, by: String = "app"): Change {
        if (over) return Change.Refused("over")
        val all = json["seats"].arr ?: return Change.Refused("not_seated")
        // The seat index points into the raw seats array.
        if (seat !in all.indices) return Change.Refused("not_seated")
        val next = all.mapIndexed { i, el ->
            if (i != seat) el
            else JsonObject(el.obj!! + ("look" to look.toJson()))
        }
        return Change.Done(
            with(
                "seats" to JsonArray(next),
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    fun leave(seat: Int, standIn: JsonObject, now: Long, by: String = "app"): Change {
        if (over) return Change.Refused("over")
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        if (s.standIn != null) return Change.Refused("not_seated")
        // A stand-in may not be an assistant that already plays a seat here.
        standIn["assistant"]?.str?.let { id ->
            if (seats.any { it.playedBy == id }) return Change.Refused("not_seated")
        }
        // Reaching here means the seats array was present.
        val all = json["seats"].arr!!
        val next = all.mapIndexed { i, el ->
            if (i != seat) el
            else JsonObject(el.obj!! + mapOf("standIn" to standIn, "left" to JsonPrimitive(now)))
        }
        return Change.Done(
            with(
                "seats" to JsonArray(next), "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    /// Hands back exactly what was left.
    fun comeBack(seat: Int, now: Long, by: String = "app"): Change {
        if (over) return Change.Refused("over")
        if (seats.getOrNull(seat)?.standIn == null) return Change.Refused("not_seated")
        val all = json["seats"].arr!!
        val next = all.mapIndexed { i, el ->
            if (i != seat) el else JsonObject(el.obj!! - setOf("standIn", "left"))
        }
        return Change.Done(
            with("seats" to JsonArray(next), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)),
        )
    }

    /**
     * Records something said from [seat].
     *
     * [kind] null is free text. Otherwise [text] must be one of the known
     * words of that kind: [EMOJI] for "emoji", [PHRASES] for anything else.
     */
    fun say(seat: Int, text: String, now: Long, kind: String? = null, by: String = "app"): Change {
        val mine = says.filter { it.s == seat }
        if (kind != null) {
            // Only known words, and at most one every three seconds per seat.
            if (text !in (if (kind == "emoji") EMOJI else PHRASES))
                return Change.Refused("said")
            // The three-second gap counts any earlier emoji or phrase from this seat. With one at
            // 10_000, a new one at 12_999 is refused and one at 13_000 is allowed.
            if (mine.any { it.kind != null && now - it.at < 3_000 })
                return Change.Refused("too_soon")
        } else if (over) {
            // Once the game is over, one closing free-text say per seat.
            if (mine.any { it.end && it.kind == null }) return Change.Refused("said")
        } else if (mine.any { it.kind == null && it.n == log.size }) {
            // One free-text say per seat for the current log.
            return Change.Refused("said")
        }
        val next = withSay(seat, text, now, kind)
        // An identical instance back from withSay is treated as nothing recorded and reported as
        // "said", so only a real change bumps updatedAt.
        return if (next === this) Change.Refused("said")
        else Change.Done(next.with("updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /**
     * Starts the game with the seats taken. Seats still pending are dropped,
     * and at least two must remain.
     */
    fun startNow(now: Long, by: String = "app"): Change {
        if (!waiting || closed) return Change.Refused("started")

        // Filters the raw json so non-pending seats keep all their fields; an element that is not
        // an object has no pending flag and is kept.
        val seats = (getArr(json["seats"]) ?: emptyList())
            .filter { getBool(getObj(it)?.get("pending")) != true }
        // The count is taken after dropping pending seats, so three seats with two pending leaves
        // one and is refused.
        if (seats.size < 2) return Change.Refused("not_seated")

        return Change.Done(
            with(
                "seats" to JsonArray(seats),
                "waiting" to null,
                "fullAt" to null,
                "hold" to null,
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    /** Puts the start of a waiting table on hold. */
    fun holdStart(now: Long, by: String = "app"): Change {
        if (!waiting || closed) return Change.Refused("started")
        return Change.Done(
            with(
                "hold" to JsonPrimitive(true),
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    /**
     * Pull the chair out. Only a table with nobody in it can be closed.
     * Seats still pending on an invitation are marked as revoked.
     */
    fun close(now: Long, by: String = "app"): Change {
        if (!waiting || closed) return Change.Refused("started")
        if (anyoneSat) return Change.Refused("started")

        // Throws if the json holds no "seats" array.
        val seats = getArr(json["seats"])!!.mapIndexed { i, e ->
            val s = seats[i]
            if (!s.pending || s.invited == null) return@mapIndexed e
            val revoked = buildMap<String, JsonElement> {
                put("person", JsonPrimitive(s.invited))
                s.name?.let { put("name", JsonPrimitive(it)) }
                put("at", JsonPrimitive(now))
            }
            // The revoked seat replaces the whole element, dropping its other fields, and stays
            // pending with the invited person kept under "revoked".
            JsonObject(
                mapOf(
                    "kind" to JsonPrimitive("human"),
                    "pending" to JsonPrimitive(true),
                    "revoked" to JsonObject(revoked),
                ),
            )
        }
        return Change.Done(
            with(
                "seats" to JsonArray(seats),
                "closed" to JsonPrimitive(now),
                "fullAt" to null,
                "hold" to null,
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    /**
     * Puts an assistant on a pending seat, or on an assistant seat nobody
     * holds. [chat] is only written where the table has none yet.
     */
    fun seatAssistant(
        seat: Int,
        assistant: JsonObject,
        now: Long,
        by: String = "app",
        chat: String? = null,
    ): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // Only a pending seat, or an assistant seat with no person, may take an assistant.
        if (!waiting || closed || (!s.pending && !(s.kind == "assistant" && s.person == null)))
            return Change.Refused("not_seated")
        // The assistant object must carry an "assistant" string, which is also what the one-seat
        // check compares.
        val who = getStr(assistant["assistant"]) ?: return Change.Refused("not_seated")
        // An assistant may hold only one seat.
        if (seats.withIndex().any { (i, x) -> i != seat && x.assistant == who }) return Change.Refused("not_seated")

        val seats = getArr(json["seats"])!!.mapIndexed { i, e ->
            if (i == seat) assistant else e
        }
        // An existing chat is never replaced; the passed chat is written only when the table has
        // none.
        val to = if (this.chat == null && chat != null) JsonPrimitive(chat) else json["chat"]
        // filled runs on the updated copy, so the countdown sees the newly taken seat.
        return Change.Done(
            with(
                "seats" to JsonArray(seats),
                "chat" to to,
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ).filled(now),
        )
    }

    /**
     * Restarts a running countdown from [at]. A table without a countdown is
     * returned unchanged.
     */
    fun countdownFrom(at: Long): TableItem =
        if (fullAt == null) this else with("fullAt" to JsonPrimitive(at))

    // ── link ─────────────────────────────────────────────────────────────────

    /** Attaches an invitation link, only while the table is still waiting. */
    fun withLink(link: Link, by: String = "app"): Change {
        if (!waiting || closed || over) return Change.Refused("started")
        return Change.Done(
            with(
                "link" to JsonObject(
                    buildMap<String, JsonElement> {
                        put("key", JsonPrimitive(link.key))
                        put("lookup", JsonPrimitive(link.lookup))
                        // updatedAt below uses this same link time, not a separate clock reading.
                        put("at", JsonPrimitive(link.at))
                        link.sealed?.let { put("sealed", JsonPrimitive(it)) }
                    },
                ),
                "updatedAt" to JsonPrimitive(link.at),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    /** Records the table's session; it can only be set once. */
    fun withSession(session: String, now: Long, by: String = "app"): Change {
        // A second session is refused with "said", the same code as a repeated say.
        if (this.session != null) return Change.Refused("said")
        return Change.Done(
            with(
                "session" to JsonPrimitive(session),
                "updatedAt" to JsonPrimitive(now),
                "updatedBy" to JsonPrimitive(by),
            ),
        )
    }

    // Starts the countdown once every place is taken, and clears it (and any
    // hold) when a place opens up again.
    private fun filled(now: Long): TableItem {
        if (!waiting || over || closed) return this
        // A single filled seat is not full; at least two seats are needed before a countdown
        // starts.
        val full = !hasEmptyPlace && seats.size >= 2
        return if (full) {
            // An existing fullAt is kept so refilling does not restart a running countdown.
            if (fullAt != null) this else with("fullAt" to JsonPrimitive(now))
        } else {
            // A hold is cleared along with the countdown when a place opens up.
            if (fullAt == null && !hold) this else with("fullAt" to null, "hold" to null)
        }
    }

    /** Invites a named person to a still-pending seat while the table is waiting. */
    fun invite(seat: Int, person: String, name: String, key: String?, now: Long, by: String = "app"): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // A missing seat, a table that is no longer waiting and a seat that is not pending all
        // give the same "not_seated" code.
        if (!waiting || !s.pending) return Change.Refused("not_seated")
        val newSeats = getArr(json["seats"])!!.mapIndexed { i, el ->
            if (i != seat) el else {
                // Re-inviting clears any earlier decline, revocation or departure.
                val kept = (getObj(el)!! - setOf("declined", "revoked", "gone")).toMutableMap()
                kept["invited"] = JsonPrimitive(person)
                kept["name"] = JsonPrimitive(name)
                kept["invitedAt"] = JsonPrimitive(now)
                // With a null key, any invitedKey from an earlier invitation stays on the seat.
                if (key != null) kept["invitedKey"] = JsonPrimitive(key)
                JsonObject(kept)
            }
        }
        return Change.Done(with("seats" to JsonArray(newSeats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /** The host takes back a pending invitation: the seat becomes a pending
     *  human place again, carrying a `revoked` note with who was invited and when. */
    fun revoke(seat: Int, now: Long, by: String = "app"): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        val invited = s.invited
        // Only a pending seat that holds an invitation can be revoked.
        if (!waiting || !s.pending || invited == null) return Change.Refused("not_seated")
        val revoked = JsonObject(buildMap {
            put("person", JsonPrimitive(invited))
            s.name?.let { put("name", JsonPrimitive(it)) }
            put("at", JsonPrimitive(now))
        })
        // The whole seat is replaced, so invitedAt, invitedKey and any other fields are dropped
        // and only the revoked note remains.
        val newSeats = getArr(json["seats"])!!.mapIndexed { i, el ->
            if (i != seat) el else JsonObject(mapOf(
                "kind" to JsonPrimitive("human"),
                "pending" to JsonPrimitive(true),
                "revoked" to revoked,
            ))
        }
        return Change.Done(
            with("seats" to JsonArray(newSeats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))
                .filled(now),
        )
    }

    /** The host turns an unclaimed assistant seat into a pending human place,
     *  without changing the seat count. */
    fun freePlace(seat: Int, now: Long, by: String = "app"): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // Refused once closed, and also when a person has already claimed the assistant seat.
        if (!waiting || closed || s.kind != "assistant" || s.person != null) return Change.Refused("not_seated")
        val newSeats = getArr(json["seats"])!!.mapIndexed { i, el ->
            if (i != seat) el else JsonObject(mapOf("kind" to JsonPrimitive("human"), "pending" to JsonPrimitive(true)))
        }
        return Change.Done(
            with("seats" to JsonArray(newSeats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))
                .filled(now),
        )
    }

    /** The host removes a pending place, only while the table keeps more than
     *  two places. Indices after [seat] shift down. */
    fun removePlace(seat: Int, now: Long, by: String = "app"): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // A table always keeps at least two places: with 3 places one can be removed, with 2 none.
        if (!waiting || !s.pending || seats.size <= 2) return Change.Refused("not_seated")
        val newSeats = getArr(json["seats"])!!.filterIndexed { i, _ -> i != seat }
        return Change.Done(
            with("seats" to JsonArray(newSeats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))
                .filled(now),
        )
    }

    /** The host adds a pending place, up to [max] places; refused once
     *  started or full. */
    fun addPlace(max: Int, now: Long, by: String = "app"): Change {
        // The max is inclusive: with max 4, a fourth place can be added but not a fifth.
        if (!waiting || closed || seats.size >= max) return Change.Refused("not_seated")
        val newSeats = getArr(json["seats"])!! + JsonObject(mapOf(
            "kind" to JsonPrimitive("human"),
            "pending" to JsonPrimitive(true),
        ))
        return Change.Done(
            with("seats" to JsonArray(newSeats), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))
                .filled(now),
        )
    }

    /** Merges [options] over the table's current options while waiting,
     *  refused as `"started"` otherwise. */
    fun withOptions(options: Map<String, JsonElement>, now: Long, by: String = "app"): Change {
        if (!waiting || closed) return Change.Refused("started")
        // Keys in options win over existing ones. The merge is shallow, so a nested value is
        // replaced whole. A missing options object counts as empty.
        val merged = JsonObject((getObj(json["options"]) ?: emptyMap()) + options)
        return Change.Done(
            with("options" to merged, "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)),
        )
    }

    /**
     * Two items are equal when their JSON content is equal.
     */
    override fun equals(other: Any?): Boolean = other is TableItem && other.json == json

    override fun hashCode(): Int = json.hashCode()

    /** Result of a host action: the updated table, or a refusal code. */
    sealed interface Change {
        data class Done(val table: TableItem) : Change
        data class Refused(val code: String) : Change
    }

    data class Link(val key: String, val lookup: String, val at: Long, val sealed: String? = null)

    data class Note(val person: String, val name: String?, val at: Long) {
        companion object {
            fun from(e: JsonElement?): Note? {
                val o = e.getObj() ?: return null
                // Only person is required, and a missing at becomes 0.
                return Note(
                    person = o["person"].getStr() ?: return null,
                    name = o["name"].getStr(),
                    at = o["at"].getLong() ?: 0,
                )
            }
        }
    }

    data class Result(
        val winners: List<Int>, val losers: List<Int>, val reason: String,
        val n: Int, val at: Long, val by: String?,
    ) {
        /**
         * A result also counts as a draw when both lists are empty, whatever the reason says.
         */
        val draw: Boolean get() = reason == "draw" || (winners.isEmpty() && losers.isEmpty())

        companion object {
            fun from(o: JsonObject): Result? {
                // Winners, losers and reason are required, so a missing one yields null. Entries
                // that are not integers are dropped, and Long.toInt wraps values outside the Int
                // range. Missing n and at become 0.
                return Result(
                    winners = o["winners"].getArr()?.mapNotNull { it.getLong()?.toInt() } ?: return null,
                    losers = o["losers"].getArr()?.mapNotNull { it.getLong()?.toInt() } ?: return null,
                    reason = o["reason"].getStr() ?: return null,
                    n = o["n"].getLong()?.toInt() ?: 0,
                    at = o["at"].getLong() ?: 0,
                    by = o["by"].getStr(),
                )
            }
        }
    }

    data class Say(
        val s: Int, val text: String, val n: Int, val at: Long,
        val end: Boolean = false, val kind: String? = null,
    ) {
        fun toJson(): JsonObject = buildJsonObject {
            put("s", s); put("text", text); put("n", n); put("at", at)
            // The end flag is written only when true and kind only when non-null, so from() reads
            // their absence back as false and null.
            if (end) put("end", true)
            kind?.let { put("kind", it) }
        }

        companion object {
            fun from(e: JsonElement?): Say? {
                val o = e.getObj() ?: return null
                // Only s and text are required.
                return Say(
                    s = o["s"].getLong()?.toInt() ?: return null,
                    text = o["text"].getStr() ?: return null,
                    n = o["n"].getLong()?.toInt() ?: 0,
                    at = o["at"].getLong() ?: 0,
                    end = o["end"].getBool() == true,
                    kind = o["kind"].getStr(),
                )
            }
        }
    }

    /** One seat at the table, read from its JSON object. */
    class Seat(val json: JsonObject) {
        /**
         * Each property rereads the JSON on every access, so nothing is cached. A missing kind is
         * not "human", so human is false.
         */
        val kind: String get() = json["kind"]?.getStr() ?: ""
        val human: Boolean get() = kind == "human"
        val name: String? get() = json["name"]?.getStr()
        val assistant: String? get() = json["assistant"]?.getStr()
        val standIn: JsonObject? get() = json["standIn"]?.getObj()
        val left: Long? get() {
            val ms = json["left"]?.getLong() ?: return null
            return ms
        }
        /**
         * Only an explicit true counts; a missing key reads as false, the same as for host and
         * away.
         */
        val pending: Boolean get() = json["pending"]?.getBool() == true
        val person: String? get() = json["person"]?.getStr()
        val host: Boolean get() = json["host"]?.getBool() == true
        val away: Boolean get() = json["away"]?.getBool() == true
        val dropped: Long? get() = json["dropped"]?.getLong()
        val trouble: Trouble? get() {
            // A trouble object that is present but lacks fields still yields a Trouble with
            // defaults; null comes only when the key is missing or getObj returns null.
            val obj = json["trouble"]?.getObj() ?: return null
            return Trouble(
                at = obj["at"]?.getLong() ?: 0L,
                n = (obj["n"]?.getLong() ?: -1L).toInt(),
                why = obj["why"]?.getStr(),
            )
        }

        val remindedAt: Long? get() {
            val ms = json["remindedAt"]?.getLong() ?: return null
            return ms
        }
        val invited: String? get() = json["invited"]?.getStr()
        val invitedKey: String? get() {
            val ms = json["invitedKey"]?.getStr() ?: return null
            return ms
        }
        val invitedAt: Long? get() {
            val ms = json["invitedAt"]?.getLong() ?: return null
            return ms
        }
        val declined: Note? get() = Note.from(json["declined"])
        val revoked: Note? get() = Note.from(json["revoked"])
        val gone: Note? get() = Note.from(json["gone"])
        val look: SeatLook? get() = SeatLook.from(json["look"])

        // who plays the seat: the stand-in ("bot", or its assistant) if one is set,
        // else the seat's own assistant.
        val playedBy: String?
            get() = standIn?.let { sin ->
                if (sin["kind"]?.getStr() == "bot") "bot" else sin["assistant"]?.getStr()
            } ?: assistant
    }

    data class Trouble(
        val at: Long,
        val n: Int,
        val why: String?,
    )
}
