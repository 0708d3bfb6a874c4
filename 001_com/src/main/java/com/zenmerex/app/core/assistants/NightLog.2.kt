package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Ночной журнал — читалка записей из `metadata.zenmerexNightV1.log` сессии помощника,
 * плюс разбор ответа на ручной сон.
 */
object NightLog {

    /** Поле metadata сессии, в котором лежит журнал ночи. */
    const val KEY = "homeagentNightV1"

    /** RPC демона для ручного сна. */
    const val SLEEP_RPC = "zenmerex.memory.sleep"

    /** Ответ без кода ошибки или `unsupported` — демон не умеет ручной сон. */
    const val NO_SLEEP_NOW =
        "на компьютере старая версия ZenmeRex: усыпить по кнопке можно после её обновления"

    data class Entry(
        val id: String,
        val at: Long,
        val kind: String,
        val outcome: String,
        val added: Long?,
        val changed: Long?,
        val stale: Long?,
        val ms: Long?,
        val costUsd: Double?,
        val questions: Long?,
        val wrongGender: Long?,
        val ownGender: Long?,
        val neutral: Long?,
        val modelName: Long?,
        val note: String?,
        val memory: String? = null,
        val why: String? = null,
    )

    /** Число из JSON — только если это не строка. */
    private fun nonStringDouble(e: JsonElement?): Double? =
        (e as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    /** Записи журнала, свежие сверху. Записи без id выкидываем. */
    fun log(s: SessionInfo): List<Entry> {
        // No log at all gives an empty list.
        val raw = s.metadata[KEY]["log"].arr.orEmpty()
        // Entries without an id are dropped. A missing at becomes 0, so such entries sort to the
        // end. Ties keep their log order because the sort is stable.
        return raw.mapNotNull { e ->
            Entry(
                id = e["id"].str ?: return@mapNotNull null,
                at = e["at"].long ?: 0L,
                kind = e["kind"].str.orEmpty(),
                outcome = e["outcome"].str.orEmpty(),
                added = e["facts"]["added"].long,
                changed = e["facts"]["changed"].long,
                stale = e["facts"]["stale"].long,
                ms = e["ms"].long,
                costUsd = nonStringDouble(e["costUsd"]),
                questions = e["check"]["questions"].long,
                wrongGender = e["check"]["wrongGender"].long,
                ownGender = e["check"]["ownGender"].long,
                neutral = e["check"]["neutral"].long,
                modelName = e["check"]["modelName"].long,
                note = e["note"].str,
                memory = e["memory"].str,
                why = e["why"].str?.takeIf { it.isNotBlank() },
            )
        }.sortedByDescending { it.at }
    }

    /** Чем закончилась запись — одной фразой. */
    fun what(e: Entry): String = when {
        // Branch order matters: a non-blank why wins over outcome, "missed" wins over the memory
        // engine, and the V2 lines must come before the generic done/not-done lines, or V2 sleeps
        // would get the generic text.
        e.kind == "sleep" && e.why != null -> "сон не состоялся: ${e.why}"
        e.kind == "sleep" && e.outcome == "missed" -> "сон не состоялся: вы были в чате"
        e.kind == "sleep" && e.memory == AssistantMemoryEngine.Engine.V2.id && e.outcome == "done" ->
            "«Память 2.0» разобрана"
        e.kind == "sleep" && e.memory == AssistantMemoryEngine.Engine.V2.id ->
            "«Память 2.0» не разобрана, осталась как была"
        e.kind == "sleep" && e.outcome == "done" -> "память разобрана"
        e.kind == "sleep" -> "память не разобрана, осталась как была"
        // A null counter counts as zero, so a check entry with no counters reads as all fine.
        e.kind == "check" && (e.wrongGender ?: 0L) == 0L && (e.modelName ?: 0L) == 0L ->
            "проверка: всё в порядке"
        // Reached only when wrongGender or modelName is non-zero. Unknown question totals print as
        // "?", e.g. "чужой род в 2 из ?".
        e.kind == "check" -> buildList {
            e.wrongGender?.takeIf { it > 0 }?.let { add("чужой род в $it из ${e.questions ?: "?"}") }
            e.modelName?.takeIf { it > 0 }?.let { add("имя модели в $it") }
        }.joinToString(", ", prefix = "проверка: ")
        else -> e.kind
    }

    /** Короткая строка: «дата — итог». */
    fun brief(e: Entry, zone: ZoneId = ZoneId.systemDefault()): String {
        val date = DateTimeFormatter.ofPattern("dd.MM").withZone(zone).format(Instant.ofEpochMilli(e.at))
        val word = when {
            // Uses the same priority as what(), so the short and full lines agree on whether a
            // sleep happened.
            e.kind == "sleep" && (e.why != null || e.outcome == "missed") -> "не было"
            e.kind == "sleep" && e.outcome == "done" -> "ок"
            e.kind == "sleep" -> "не разобрана"
            else -> what(e)
        }
        return "$date — $word"
    }

    /** Строка ленты: «дата время · что», под ней [details]. */
    fun title(e: Entry, zone: ZoneId = ZoneId.systemDefault()): String {
        val f = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(zone)
        return "${f.format(Instant.ofEpochMilli(e.at))} · ${what(e)}"
    }

    /**
     * Locale.ROOT fixes the decimal point before it is swapped for a comma, e.g. 1.234 gives
     * "$1,23".
     */
    private fun money(usd: Double) = "$" + "%.2f".format(Locale.ROOT, usd).replace('.', ',')

    /** Цифры записи одной строкой; null, если сказать нечего. */
    fun details(e: Entry): String? {
        // ms rounds to the nearest second: 1499 gives "1 с" and 1500 gives "2 с".
        val parts = if (e.kind == "sleep") listOfNotNull(
            e.added?.let { "новых записей — $it, исправлено — ${e.changed ?: 0}, устарело — ${e.stale ?: 0}" },
            e.ms?.let { "${(it + 500) / 1000} с" },
            e.costUsd?.let { money(it) },
            // Причина уже стоит в заголовке — не повторяем её.
            e.note?.takeIf { it != e.why },
        )
        else if (e.kind == "check") listOfNotNull(
            e.questions?.let { "$it ответов: свой род — ${e.ownGender ?: 0}, без рода — ${e.neutral ?: 0}" },
            e.note,
        )
        else listOfNotNull(e.note)
        // Nothing to show gives null, and so does a part list holding only a blank note.
        return parts.joinToString(" · ").ifBlank { null }
    }

    /** Итог запроса ручного сна. */
    sealed class SleepNow {
        /**
         * Any ok reply with a missing or unknown state is taken as Started.
         */
        data object Started : SleepNow()
        data object Running : SleepNow()
        data object AlreadySlept : SleepNow()
        data class Failed(val text: String) : SleepNow()
    }

    /** Разбирает ответ [SLEEP_RPC]; коды ошибок демона переводятся в понятный текст. */
    fun sleepNowOf(json: JsonElement?): SleepNow =
        if (json["ok"].bool == true) when (json["state"].str) {
            "running" -> SleepNow.Running
            "already_slept" -> SleepNow.AlreadySlept
            else -> SleepNow.Started
        } else SleepNow.Failed(
            when (json["error"].str) {
                "not_an_assistant" -> "это не чат ассистента"
                "not_v2" -> "так умеет только «Память 2.0» — эта память разберётся ночью"
                "unavailable" -> "компьютер не смог прочитать чат — попробуйте ещё раз"
                "unsupported" -> NO_SLEEP_NOW
                "not_here" -> "ассистент работает на другом компьютере"
                "not_found" -> "компьютер не нашёл этот чат"
                // A reply that is not ok but has no error code, or no reply at all, is read as an
                // old daemon. Unknown codes are shown as they are.
                null -> NO_SLEEP_NOW
                else -> json["error"].str!!
            }
        )
}
