package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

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
  val options: Map<String, Any?> get() = json["options"].obj?.mapValues { it.value.plain() } ?: emptyMap()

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
    private val TIMERS = listOf(15, 30, 60, 120)

    /** Срок жизни лобби — 30 минут. */
    const val LOBBY_TTL_MS = 30 * 60_000L
    private val BOARD_TIMERS = listOf(30, 60, 120, 300, 600)

    /* Готовые фразы чата. */
    private val PHRASES = listOf("Привет!", "Удачи!", "Ход за тобой", "Хороший ход!", "Ну ты даёшь", "Думаю…", "Ой",
      "Сейчас отыграюсь", "Спасибо за игру", "Реванш?")

    /* Реакции. */
    private val EMOJI = listOf("👍", "😂", "😮", "😎", "🤔", "😤", "👏", "🔥", "😄", "🙏")
  }
}
