package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.text.ruThousands
import kotlinx.serialization.json.JsonElement
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient

/** Обновление контекста ассистента: журнал из metadata сессии, лимит и разбор ответов RPC. */
object ContextRefresh {
    /** RPC обновления контекста. */
    const val RPC = "zenmerex.context.refresh"

    /** RPC смены модели. */
    const val SWITCH_RPC = "zenmerex.context.switch"

    /** RPC немедленного сброса разговора. */
    const val RESET_RPC = "zenmerex.context.reset"

    /** Ключ в metadata сессии, под которым лежит журнал обновлений. */
    const val KEY = "homeagentContextV1"

    /**
     * Shared by answerOf, resetAnswerOf and switchAnswerOf for the busy code.
     */
    const val BUSY = "ассистент сейчас обновляет разговор, попробуйте через пару минут"

    const val NO_SWITCH =
        "на компьютере старая версия ZenmeRex: она не умеет менять модель — обновите её"

    const val NO_RESET =
        "на компьютере старая версия ZenmeRex: она не умеет начинать сразу — " +
            "обновите её или нажмите «С чистого листа»"

    /** Одна запись журнала обновлений контекста. */
    data class Entry(
        val id: String,
        val at: Long,
        val reason: String,
        val outcome: String,
        val tokensBefore: Long?,
        val checkpointTokens: Long?,
        val checkpointOk: Boolean?,
        val note: String?,
        /** Куда переключили контекст, если это запись о смене модели. */
        val toAgent: String? = null,
        val toModel: String? = null,
        /** Ключ движка памяти для AssistantMemoryEngine. */
        val memory: String? = null,
        /** Что осталось не удалённым. */
        val left: List<String> = emptyList(),
        /** Сессии до и после обновления. */
        val fromSession: String? = null,
        val toSession: String? = null,
    )

    /** Журнал из metadata сессии, свежие записи первыми; записи без id пропускаются. */
    fun log(s: SessionInfo): List<Entry> {
        /**
         * A missing envelope or log array gives an empty list.
         */
        val envelope = s.metadata.get(KEY)
        val arr = envelope.get("log").getArr() ?: return emptyList()
        return arr.mapNotNull { el ->
            val id = el.get("id").getStr() ?: return@mapNotNull null
            // An entry without at gets 0. It sorts last under sortedByDescending and is shown as
            // the epoch in the given zone, for example 01.01 03:00 at UTC+3.
            val at = el.get("at").getLong() ?: 0L
            val reason = el.get("reason").getStr() ?: ""
            val outcome = el.get("outcome").getStr() ?: ""
            val tokensBefore = el.get("tokensBefore").getLong()
            val checkpointTokens = el.get("checkpoint").get("tokens").getLong()
            val checkpointOk = el.get("checkpoint").get("ok").getBool()
            val note = el.get("note").getStr()
            val toAgent = el.get("to").get("agentId").getStr()
            val toModel = el.get("to").get("modelId").getStr()
            val memory = el.get("memory").get("engine").getStr()
            // Blank items are dropped after trimming, so they never make left non-empty or turn
            // "done" into "not everything deleted".
            val left = el.get("left").getArr().orEmpty()
                .mapNotNull { it.getStr()?.trim()?.takeIf(String::isNotEmpty) }
            // Falls back to the fromClaudeSessionId key when fromSessionId is missing.
            val fromSession = el.get("fromSessionId").getStr()
                ?: el.get("fromClaudeSessionId").getStr()
            val toSession = el.get("toSessionId").getStr()
            Entry(
                id,
                at,
                reason,
                outcome,
                tokensBefore,
                checkpointTokens,
                checkpointOk,
                note,
                toAgent,
                toModel,
                memory,
                left,
                fromSession,
                toSession,
            )
        }.sortedByDescending { it.at }
    }

    /**
     * An unknown reason code is shown as is.
     */
    fun reasonText(reason: String): String = when (reason) {
        "native" -> "нейросеть сама"
        "threshold" -> "разговор стал длинным"
        "sandbox" -> "песочница"
        "reset" -> "сразу, с прерыванием ответа"
        "owner" -> "вручную"
        "forget" -> "удаление сообщений"
        "memory" -> "смена режима памяти"
        "assistant" -> "по просьбе ассистента"
        "switch" -> "смена модели"
        "night" -> "ночью"
        else -> reason
    }

    /** Причина неудачи для note машины вида "checkpoint: <текст ошибки>"; для прочих note null. */
    private fun failedWhy(note: String?): String? {
        // Notes without the "checkpoint:" prefix give null, and the caller then shows only the
        // generic text.
        if (note == null || !note.startsWith("checkpoint:")) return null
        return when {
            // Checked in this order, so a note containing both phrases reports low disk space.
            note.contains("not enough free disk space") -> "на компьютере мало места для копии разговора"
            note.contains("was branched from") -> "на компьютере не нашлось начало разговора"
            else -> "запись состояния не удалась"
        }
    }

    /** Причина отсрочки из поля `note` машины; незнакомый текст показывается как есть. */
    private fun postponedWhy(note: String?): String = when (note) {
        "busy", "busy after checkpoint" -> "чат был занят"
        "память 2.0 занята ночным сном" -> "память 2.0 занята сном"
        else -> if (note?.startsWith("checkpoint:") == true) {
            "запись состояния не удалась"
        } else {
            // A missing note is still treated as a busy chat.
            note ?: "чат был занят"
        }
    }

    /** Исход записи человеческим языком; незнакомый outcome показывается как есть. */
    fun outcomeText(e: Entry): String = when (e.outcome) {
        "done" -> if (e.left.isEmpty()) "обновлён" else "обновлён, удалено не всё"
        "accepted" -> "принят, начнётся, когда ассистент освободится"
        "restarted" -> if (e.left.isEmpty()) {
            "перезапущен, новый разговор начнётся со следующим сообщением"
        } else {
            "перезапущен, удалено не всё; новый разговор начнётся со следующим сообщением"
        }
        "compacted" -> "разговор сжат"
        "failed" -> {
            failedWhy(e.note)?.let { "не получилось: $it, разговор идёт по-старому" }
                ?: "не получилось, разговор идёт по-старому"
        }
        "postponed" -> "отложен: ${postponedWhy(e.note)}"
        else -> e.outcome
    }

    /** Одна строка записи для журнала в настройках: когда, что сработало и чем закончилось. */
    fun title(e: Entry, zone: ZoneId = ZoneId.systemDefault()): String {
        val time = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(zone)
            .format(Instant.ofEpochMilli(e.at))
        return "$time · ${reasonText(e.reason)} · ${outcomeText(e)}"
    }

    /** Подробности записи через запятую; null, когда показать нечего. */
    fun details(e: Entry): String? {
        val parts = buildList {
            // The raw note is shown only for failed entries. Other outcomes already turn their
            // note into text in outcomeText.
            e.note?.trim()?.takeIf { e.outcome == "failed" && it.isNotEmpty() }?.let { add("причина: $it") }
            if (e.left.isNotEmpty()) add("осталось: ${e.left.joinToString("; ")}")
            e.memory?.let { add("память: ${AssistantMemoryEngine.engine(it).title}") }
            e.tokensBefore?.let { add("было ${ruThousands(it)} токенов") }
            e.checkpointTokens?.let { add("запись состояния — ${ruThousands(it)}") }
            e.fromSession?.let { from ->
                val to = e.toSession?.let { " → ${it.take(8)}" }.orEmpty()
                add("разговор ${from.take(8)}$to")
            }
        }
        // With no parts this is an empty string, which becomes null.
        return parts.joinToString(", ").takeIf { it.isNotBlank() }
    }

    /** Время самого свежего перезапуска, обновления или сжатия; 0, если такого не было. */
    fun measureSince(s: SessionInfo): Long = log(s)
        .firstOrNull { it.outcome == "restarted" || it.outcome == "done" || it.outcome == "compacted" }?.at ?: 0L

    /** Настроенный и действующий лимит контекста. */
    data class Limit(
        val configured: Long,
        val effective: Long,
        val nativeAt: Long?,
        val window: Long?,
    )

    fun limit(s: SessionInfo): Limit? {
        val l = s.metadata.get("homeagentContextLimitV1")
        /**
         * Both configured and effective are required. nativeAt and window may be missing.
         */
        val configured = l.get("configured").getLong() ?: return null
        val effective = l.get("effective").getLong() ?: return null
        return Limit(
            configured,
            effective,
            l.get("nativeAt").getLong(),
            l.get("window").getLong(),
        )
    }

    sealed interface Answer {
        data object Queued : Answer

        /** [text] показывается пользователю как есть. */
        data class Failed(val text: String) : Answer
    }

    /** Общий разбор ответа RPC: ok или код ошибки. */
    fun answerOf(json: JsonElement?): Answer = when {
        // An ok of true wins over any error field, so a reply carrying both counts as queued.
        // Queued only means the machine took the request, not that the refresh finished.
        json.get("ok").getBool() == true -> Answer.Queued
        else -> Answer.Failed(
            when (json.get("error").getStr()) {
                "busy" -> BUSY
                "not_an_assistant" -> "это не чат ассистента"
                "not_claude" ->
                    "на компьютере старая версия ZenmeRex: у ассистента на Codex обновление появится после её обновления"
                "unsupported" -> "на машине старая версия — обновите её"
                "not_found" -> "машина не нашла этот чат"
                else -> json.get("error").getStr()
                    ?: "на машине старая версия — обновите её"
            },
        )
    }

    /** Ответ RESET_RPC: busy разбирается отдельно, остальное как у прочих команд. */
    fun resetAnswerOf(json: JsonElement?): Answer =
        if (json.get("error").getStr() == "busy") {
            // This check runs before answerOf looks at ok, so an error of busy fails even when ok
            // is true.
            Answer.Failed(BUSY)
        } else {
            answerOf(json)
        }

    /** Ошибка вызова RESET_RPC: старая версия на машине или сбой связи. */
    fun resetErrorOf(error: Throwable): Answer.Failed = when {
        // When lacks accepts the error, the fixed NO_RESET text replaces the error's own text.
        MachineRetry.lacks(error) -> Answer.Failed(NO_RESET)
        else -> Answer.Failed(ErrorText.of(error, "машина не ответила"))
    }

    /** Ответ SWITCH_RPC: свои коды ошибок, остальное как у прочих команд. */
    fun switchAnswerOf(json: JsonElement?): Answer = when (
        json.get("error").getStr()
    ) {
        "invalid_request" -> Answer.Failed(
            "компьютер не понял запрос: такой модели или провайдера нет",
        )
        "sandbox_trial" -> Answer.Failed(
            "этой нейросети в клетке на компьютере ассистента пока не на чем работать. " +
                "Выберите для неё сервис моделей в «Модели» или другую нейросеть",
        )
        "busy" -> Answer.Failed(BUSY)
        else -> answerOf(json)
    }

    /** Ошибка вызова SWITCH_RPC: старая версия на машине или сбой связи. */
    fun switchErrorOf(error: Throwable): Answer.Failed = when {
        // When lacks accepts the error, the fixed NO_SWITCH text replaces the error's own text.
        MachineRetry.lacks(error) -> Answer.Failed(NO_SWITCH)
        else -> Answer.Failed(ErrorText.of(error, "машина не ответила"))
    }

    /**
     * Предупреждение, когда аккаунт запрашивали и модель сменилась, но машина не подтвердила
     * смену аккаунта; иначе null.
     */
    fun accountNotTaken(json: JsonElement?, askedAccount: Boolean): String? =
        if (askedAccount && json.get("ok").getBool() == true &&
            json.get("accounts").getBool() != true
        ) {
            "на компьютере старая версия ZenmeRex: модель сменится, а аккаунт останется прежним — " +
                "обновите ZenmeRex на компьютере"
        } else {
            null
        }

    /** Состояние журнала на момент ручной просьбы начать с чистого листа. */
    data class Asked(
        /** Id записей, которые уже были в журнале. */
        val known: Set<String>,
        /** Id уже принятой ручной записи, если она была. */
        val joined: String?,
    )

    fun asked(log: List<Entry>): Asked = Asked(
        known = log.mapTo(HashSet()) { it.id },
        joined = log.firstOrNull {
            it.reason == "owner" && it.outcome == "accepted"
        }?.id,
    )

    /** Самая свежая ручная запись, появившаяся после [asked] или совпадающая с уже принятой. */
    fun askedEntry(asked: Asked, log: List<Entry>): Entry? = log.firstOrNull {
        // Both lists are sorted newest first, so this picks the newest owner entry that is new
        // since the snapshot, or the still pending one the request joined.
        it.reason == "owner" && (it.id !in asked.known || it.id == asked.joined)
    }

    /** Фраза о судьбе ручной просьбы; пока записи нет, просьба считается принятой. */
    fun askedText(asked: Asked, log: List<Entry>): String {
        // Until the machine writes an entry, the request is reported as accepted.
        val mine = askedEntry(asked, log) ?: return "Ассистент начнёт с чистого листа, как только освободится."
        return when (mine.outcome) {
            "accepted" -> "Ассистент начнёт с чистого листа, как только освободится."
            "restarted" -> "Готово: новый разговор начнётся со следующим сообщением."
            "done" -> "Готово: ассистент начал новый разговор."
            "postponed" -> "Не начал: ${postponedWhy(mine.note)}. Разговор идёт по-старому, " +
                "можно попробовать ещё раз."
            else -> "Не получилось${failedWhy(mine.note)?.let { ": $it" }.orEmpty()}. " +
                "Разговор идёт по-старому."
        }
    }
}

/** Обновление контекста через RPC `zenmerex.context.refresh`; любая ошибка становится [ContextRefresh.Answer.Failed]. */
suspend fun HappierClient.refreshAssistantContext(
    machineId: String,
    sessionId: String,
): ContextRefresh.Answer =
    try {
        val params = jsonOf("sessionId" to sessionId)
        ContextRefresh.answerOf(
            machineRpc(machineId, "zenmerex.context.refresh", params, timeoutMs = 30_000)
        )
    } catch (t: Throwable) {
        ContextRefresh.Answer.Failed(ErrorText.of(t, "машина не ответила"))
    }

/** Сброс контекста ассистента в сессии через RPC `zenmerex.context.reset`. */
suspend fun HappierClient.resetAssistantContext(
    machineId: String,
    sessionId: String,
): ContextRefresh.Answer =
    try {
        val params = jsonOf("sessionId" to sessionId)
        ContextRefresh.resetAnswerOf(
            machineRpc(machineId, "zenmerex.context.reset", params, timeoutMs = 30_000)
        )
    } catch (t: Throwable) {
        // Reset errors go through resetErrorOf rather than the Failed mapping used for refresh.
        ContextRefresh.resetErrorOf(t)
    }

/**
 * Переключение движка ассистента через RPC `zenmerex.context.switch`.
 * Возвращает ответ и текст о том, что выбранный аккаунт не применился (или null).
 */
suspend fun HappierClient.switchAssistantEngine(
    machineId: String,
    sessionId: String,
    choice: AssistantEngine.Choice,
): Pair<ContextRefresh.Answer, String?> =
    try {
        val params = jsonOf(
            "sessionId" to sessionId,
            "target" to AssistantEngine.target(choice),
        )
        // All three context RPCs wait up to 30 000 ms.
        val json = machineRpc(machineId, "zenmerex.context.switch", params, timeoutMs = 30_000)
        // The second element comes from the same response, plus whether the choice named an
        // account.
        ContextRefresh.switchAnswerOf(json) to
            ContextRefresh.accountNotTaken(json, choice.account != null)
    } catch (t: Throwable) {
        // Any Throwable ends here, so the caller never sees an exception and the account note is
        // always null.
        ContextRefresh.switchErrorOf(t) to null
    }
