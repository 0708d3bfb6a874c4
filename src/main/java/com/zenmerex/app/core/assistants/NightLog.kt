/*
 * Reads an assistant's night log out of session metadata JSON, turns each raw record into an
 * Entry, and renders entries as short Russian phrases for list rows, page titles and detail lines.
 * forAssistant merges a session's own log with retry-related records from sibling assistant chats
 * on the same machine and path, then removes duplicates and hides answered retries; currentSleep
 * picks from that merged list. what, brief and title all check a pending retry before anything
 * else, so a waiting entry reads the same everywhere. sleepAssistantNow asks the machine over RPC
 * to run a sleep now and maps the JSON reply, or any thrown failure, to a SleepNow value through
 * sleepNowOf.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry

/**
 * Ночной лог ассистента. Лежит в metadata сессии под `zenmerexNightV1`.
 * Поле может не прийти вовсе или прийти не тем типом — лог от этого не «умирает».
 */
object NightLog {

    /**
     * Same string that log() uses as the metadata key for the night record.
     */
    const val KEY = "homeagentNightV1"
    /**
     * Same RPC method name that sleepAssistantNow sends.
     */
    const val SLEEP_RPC = "zenmerex.memory.sleep"
    /**
     * Shown when the machine cannot sleep on request; sleepNowOf returns it for "unsupported" and
     * for a reply with no error code, and sleepAssistantNow uses identical text when
     * MachineRetry.lacks the call.
     */
    const val NO_SLEEP_NOW = "на компьютере старая версия ZenmeRex: усыпить по кнопке можно после её обновления"

    /** Запись ночного лога.
     *
     * [why] — почему сон не состоялся; пустая строка читается как null.
     * [retryAt] — когда ждётся повтор; null = повтора нет. */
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
        val retryAt: Long? = null,
        val resolvedRetryId: String? = null,
    )

    /** Записи лога. Пустой лог = пустой список. Запись без id пропускается. */
    fun log(s: SessionInfo): List<Entry> = getArr(get(get(s.metadata, "homeagentNightV1"), "log")).orEmpty()
        .mapNotNull { e ->
            val id = getStr(get(e, "id")) ?: return@mapNotNull null
            /**
             * A missing "at" becomes 0, so such records sink to the bottom of the newest-first
             * list; missing kind and outcome become empty strings and match none of the named
             * cases in what, brief or details.
             */
            val at = getLong(get(e, "at")) ?: 0L
            val kind = getStr(get(e, "kind")).orEmpty()
            val outcome = getStr(get(e, "outcome")).orEmpty()
            /**
             * Counters are read from the nested "facts", "check" and "retry" objects; when a
             * sub-object or field is absent, get yields nothing and the field stays null rather
             * than failing the record.
             */
            Entry(
                id = id, at = at, kind = kind, outcome = outcome,
                added = getLong(get(get(e, "facts"), "added")),
                changed = getLong(get(get(e, "facts"), "changed")),
                stale = getLong(get(get(e, "facts"), "stale")),
                ms = getLong(get(e, "ms")),
                costUsd = numberAsDouble(get(e, "costUsd")),
                questions = getLong(get(get(e, "check"), "questions")),
                wrongGender = getLong(get(get(e, "check"), "wrongGender")),
                ownGender = getLong(get(get(e, "check"), "ownGender")),
                neutral = getLong(get(get(e, "check"), "neutral")),
                modelName = getLong(get(get(e, "check"), "modelName")),
                note = getStr(get(e, "note")),
                memory = getStr(get(e, "memory")),
                why = getStr(get(e, "why"))?.takeIf { it.isNotBlank() },
                retryAt = getLong(get(get(e, "retry"), "nextAt")),
                resolvedRetryId = getStr(get(e, "resolvedRetryId")),
            )
        }
        .sortedByDescending { it.at }   // свежее сверху

    /**
     * Весь ночной журнал ассистента одним списком, свежее сверху.
     *
     * К своему логу добавляются повторы и ответы на них из других неархивных чатов-ассистентов
     * того же компьютера с тем же путём. Каждая запись показывается один раз, а повтор, на
     * который уже есть ответ, скрывается.
     */
    fun forAssistant(s: SessionInfo, sessions: Collection<SessionInfo>): List<Entry> {
        // Sibling logs are matched by normalized path, so a session without a path shows only its
        // own log.
        val path = s.path ?: return log(s)
        // Own entries are kept whole, while sibling entries pass only if they carry retryAt or
        // resolvedRetryId. Sorting comes before distinctBy, so for a repeated id the newest copy
        // survives; the sort is stable, so on equal "at" the own session's copy, which comes
        // first, wins.
        return (log(s).asSequence() + sessions.asSequence()
            .filter { it.id != s.id && it.archivedAt == null && it.machineId == s.machineId && Assistants.isAssistant(it) }
            .filter { it.path?.let { p -> RemotePath.norm(p) } == RemotePath.norm(path) }
            .flatMap { log(it).asSequence() }
            .filter { it.retryAt != null || it.resolvedRetryId != null })
            .sortedByDescending { it.at }
            .distinctBy { it.id }
            .toList()
            .let { entries ->
                val resolved = entries.mapNotNull { it.resolvedRetryId }.toSet()
                // A waiting retry is dropped once any entry names its id in resolvedRetryId: retry
                // "r1" with retryAt set plus an answer with resolvedRetryId = "r1" leaves only the
                // answer. Entries without retryAt stay even if their id is in the resolved set.
                entries.filter { it.retryAt == null || it.id !in resolved }
            }
    }

    /** Текущий сон: ждущий повтора, а если такого нет — последний. */
    fun currentSleep(s: SessionInfo, sessions: Collection<SessionInfo>): Entry? {
        // The merged list is already newest first, so both picks below take the newest match; the
        // result is null when there is no sleep entry at all.
        val sleeps = forAssistant(s, sessions).filter { it.kind == "sleep" }
        return sleeps.firstOrNull { it.retryAt != null } ?: sleeps.firstOrNull()
    }

    /** Число из JSON как Double; строка или что-то иное — null. */
    private fun numberAsDouble(e: JsonElement?): Double? =
        (e as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    /** Что изменилось — одной фразой. */
    fun what(e: Entry): String = when {
        // Order matters: a pending retry wins over every kind and outcome, an explicit why beats
        // "missed", and the «Память 2.0» cases must precede the generic sleep cases or they would
        // never be reached.
        e.retryAt != null -> "повтор ждёт"
        e.kind == "sleep" && e.why != null -> "сон не состоялся: ${e.why}"
        e.kind == "sleep" && e.outcome == "missed" -> "сон не состоялся: вы были в чате"
        e.kind == "sleep" && e.memory == AssistantMemoryEngine.Engine.V2.id && e.outcome == "done" -> "«Память 2.0» разобрана"
        e.kind == "sleep" && e.memory == AssistantMemoryEngine.Engine.V2.id -> "«Память 2.0» не разобрана, осталась как была"
        e.kind == "sleep" && e.outcome == "done" -> "память разобрана"
        e.kind == "sleep" -> "память не разобрана, осталась как была"
        // Null counters count as zero here. Example: wrongGender = 2, questions = 10, modelName =
        // 0 gives "проверка: чужой род в 2 из 10"; with questions null the count reads "из ?".
        e.kind == "check" && (e.wrongGender ?: 0L) == 0L && (e.modelName ?: 0L) == 0L -> "проверка: всё в порядке"
        e.kind == "check" -> listOfNotNull(
            e.wrongGender?.takeIf { it > 0 }?.let { "чужой род в $it из ${e.questions ?: "?"}" },
            e.modelName?.takeIf { it > 0 }?.let { "имя модели в $it" },
        ).joinToString(", ").let { "проверка: $it" }
        else -> e.kind
    }

    /** Одной строкой для списка: «18.06 — что изменилось». */
    fun brief(e: Entry, zone: ZoneId = ZoneId.systemDefault()): String {
        // "at" is epoch milliseconds, shown as day and month in the given zone.
        val day = DateTimeFormatter.ofPattern("dd.MM").withZone(zone).format(Instant.ofEpochMilli(e.at))
        val word = when {
            e.retryAt != null -> "ждёт повтора"
            e.kind != "sleep" -> what(e)
            // why and "missed" both collapse to "не было"; the full reason is left to what and
            // title.
            e.why != null || e.outcome == "missed" -> "не было"
            e.outcome == "done" -> "ок"
            else -> "не разобрана"
        }
        return "$day — $word"
    }

    /** Заголовок страницы: «18.06 14:02 · что изменилось». */
    fun title(e: Entry, zone: ZoneId = ZoneId.systemDefault()): String {
        // Same instant as brief, with hours and minutes added, followed by the full phrase from
        // what.
        val stamp = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(zone).format(Instant.ofEpochMilli(e.at))
        return "$stamp · ${what(e)}"
    }

    /** Подробности записи одной строкой; null = показывать нечего. */
    fun details(e: Entry): String? {
        // Duration rounds to the nearest second: 1499 ms gives "1 с", 1500 ms gives "2 с". Cost is
        // formatted with Locale.ROOT and then a comma replaces the dot, so 0.456 gives "$0,46". A
        // sleep note equal to why is dropped because what already shows it.
        val parts = when (e.kind) {
            "sleep" -> listOfNotNull(
                e.added?.let { "новых записей — $it, исправлено — ${e.changed ?: 0}, устарело — ${e.stale ?: 0}" },
                e.ms?.let { "${(it + 500) / 1000} с" },
                e.costUsd?.let { "\$${"%.2f".format(Locale.ROOT, it).replace('.', ',')}" },
                e.note?.takeIf { it != e.why },
            )
            "check" -> listOfNotNull(
                e.questions?.let { "$it ответов: свой род — ${e.ownGender ?: 0}, без рода — ${e.neutral ?: 0}" },
                e.note,
            )
            else -> listOfNotNull(e.note)
        }
        // No parts joins to an empty string, which becomes null.
        return parts.joinToString(" · ").takeIf { it.isNotBlank() }
    }

    /** Ответ компьютера на просьбу усыпить ассистента сейчас. */
    sealed class SleepNow {
        /**
         * Reply values: Started, Running, AlreadySlept, or Failed with text ready to show.
         */
        data object Started : SleepNow()
        data object Running : SleepNow()
        data object AlreadySlept : SleepNow()
        data class Failed(val text: String) : SleepNow()
    }

    /**
     * With ok = true, a missing or unknown state counts as Started.
     */
    fun sleepNowOf(json: JsonElement?): SleepNow = if (getBool(get(json, "ok")) == true) {
        when (getStr(get(json, "state"))) {
            "running" -> SleepNow.Running
            "already_slept" -> SleepNow.AlreadySlept
            else -> SleepNow.Started
        }
    } else {
        // Known error codes map to fixed phrases; an unknown code is passed through as received,
        // and the !! reads the same key that was non-null in this branch.
        val text = when (getStr(get(json, "error"))) {
            "not_an_assistant" -> "это не чат ассистента"
            "not_v2" -> "так умеет только «Память 2.0» — эта память разберётся ночью"
            "unavailable" -> "компьютер не смог прочитать чат — попробуйте ещё раз"
            "unsupported" -> NO_SLEEP_NOW
            "not_here" -> "ассистент работает на другом компьютере"
            "not_found" -> "компьютер не нашёл этот чат"
            // Без кода ошибки — тот же ответ, что и для unsupported.
            null -> NO_SLEEP_NOW
            else -> getStr(get(json, "error"))!!
        }
        // Any reply without ok = true, including a null one, ends as Failed.
        SleepNow.Failed(text)
    }
}

/**
 * «Усни» из телефона: просит компьютер уложить ассистента через RPC
 * zenmerex.memory.sleep. Любая ошибка превращается в [NightLog.SleepNow.Failed].
 */
suspend fun HappierClient.sleepAssistantNow(machineId: String, sessionId: String): NightLog.SleepNow =
    runCatching {
        // The request carries only the session id; the machine resolves it itself, which is why
        // not_found and not_here come back as error codes.
        NightLog.sleepNowOf(
            machineRpc(machineId, "zenmerex.memory.sleep", jsonOf("sessionId" to sessionId), 30_000L)
        )
    }.getOrElse {
        // A thrown failure recognized by MachineRetry.lacks gets the outdated-version text; other
        // failures go through ErrorText.of with "компьютер не ответил" as the fallback.
        if (MachineRetry.lacks(it)) {
            NightLog.SleepNow.Failed("на компьютере старая версия ZenmeRex: усыпить по кнопке можно после её обновления")
        } else {
            NightLog.SleepNow.Failed(ErrorText.of(it, "компьютер не ответил"))
        }
    }
