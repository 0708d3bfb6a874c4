package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.text.ruThousands

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.JsonElement

/**
 * Обновление контекста разговора ассистента: чтение журнала обновлений и лимита из
 * метаданных сессии и разбор ответов машины на refresh / switch / reset.
 */
object ContextRefresh {
    /**
     * RPC method names for refresh, switch and reset; the parsers further down read the JSON
     * replies to these calls.
     */
    const val RPC = "zenmerex.context.refresh"
    const val SWITCH_RPC = "zenmerex.context.switch"
    const val RESET_RPC = "zenmerex.context.reset"
    /**
     * Session metadata key whose "log" array log() reads; measureSince builds on that same parsed
     * log.
     */
    const val KEY = "homeagentContextV1"
    /**
     * Shared by resetAnswerOf, switchAnswerOf and answerOf whenever the reply's error code is
     * "busy".
     */
    const val BUSY = "ассистент сейчас обновляет разговор, попробуйте через пару минут"
    /**
     * Returned by switchErrorOf only when MachineRetry.lacks accepts the thrown error, i.e. the
     * call itself is treated as unknown to the machine.
     */
    const val NO_SWITCH =
        "на компьютере старая версия ZenmeRex: она не умеет менять модель — обновите её"
    /**
     * Reset counterpart of NO_SWITCH, returned by resetErrorOf under the same MachineRetry.lacks
     * check.
     */
    const val NO_RESET =
        "на компьютере старая версия ZenmeRex: она не умеет начинать сразу — обновите её или нажмите «С чистого листа»"

    /* ----------------------------------------- журнал обновлений --- */
    data class Entry(
        val id: String,
        val at: Long,
        /** threshold / forget / memory / native / switch / night / owner / reset / assistant / sandbox */
        val reason: String,
        /** accepted / restarted / compacted / failed / done / postponed */
        val outcome: String,
        val tokensBefore: Long?,
        val checkpointTokens: Long?,
        val checkpointOk: Boolean?,
        val note: String?,
        val toAgent: String? = null,
        val toModel: String? = null,
        val memory: String? = null,
        /** Что осталось неудалённым. */
        val left: List<String> = emptyList(),
        /** Разговор до и после обновления. */
        val fromSession: String? = null,
        val toSession: String? = null,
    )

    /** Записи журнала, новые первыми; записи без id пропускаются. */
    fun log(s: SessionInfo): List<Entry> =
        (s.metadata[KEY]["log"].arr ?: emptyList()).mapNotNull { e ->
            val id = e["id"].str ?: return@mapNotNull null
            /**
             * A missing at falls back to 0, so such entries sort last. Reason and outcome fall
             * back to empty strings, which reasonText and outcomeText pass through unchanged.
             * Items of left are trimmed and blank ones dropped, so a left of ["  "] counts as
             * empty.
             */
            Entry(
                id = id,
                at = e["at"].long ?: 0L,
                reason = e["reason"].str ?: "",
                outcome = e["outcome"].str ?: "",
                tokensBefore = e["tokensBefore"].long,
                checkpointTokens = e["checkpoint"]["tokens"].long,
                checkpointOk = e["checkpoint"]["ok"].bool,
                note = e["note"].str,
                toAgent = e["to"]["agentId"].str,
                toModel = e["to"]["modelId"].str,
                memory = e["memory"]["engine"].str,
                left = (e["left"].arr ?: emptyList()).mapNotNull { it.str?.trim()?.takeIf { t -> t.isNotEmpty() } },
                // старые записи хранят исходную сессию под fromClaudeSessionId
                fromSession = e["fromSessionId"].str ?: e["fromClaudeSessionId"].str,
                toSession = e["toSessionId"].str,
            )
        }.sortedByDescending { it.at }

    /**
     * Maps a log reason code to display text; unknown codes, including the empty fallback from
     * log(), are shown as they are.
     */
    fun reasonText(reason: String): String = when (reason) {
        "threshold" -> "разговор стал длинным"
        "forget" -> "удаление сообщений"
        "memory" -> "смена режима памяти"
        "native" -> "нейросеть сама"
        "switch" -> "смена модели"
        "night" -> "ночью"
        "owner" -> "вручную"
        "reset" -> "сразу, с прерыванием ответа"
        "assistant" -> "по просьбе ассистента"
        "sandbox" -> "песочница"
        else -> reason
    }

    /**
     * For restarted and done, a non-empty left switches to the variant saying not everything was
     * deleted; unknown outcomes are shown raw.
     */
    fun outcomeText(e: Entry): String = when (e.outcome) {
        "accepted" -> "принят, начнётся, когда ассистент освободится"
        "restarted" -> if (e.left.isEmpty()) {
            "перезапущен, новый разговор начнётся со следующим сообщением"
        } else {
            "перезапущен, удалено не всё; новый разговор начнётся со следующим сообщением"
        }
        "compacted" -> "разговор сжат"
        "failed" -> "не получилось, разговор идёт по-старому"
        "done" -> if (e.left.isEmpty()) "обновлён" else "обновлён, удалено не всё"
        "postponed" -> "отложен: " + postponedWhy(e.note)
        else -> e.outcome
    }

    /** Маппинг postponed note на читаемый текст. */
    private fun postponedWhy(note: String?): String = when (note) {
        "busy", "busy after checkpoint" -> "чат был занят"
        "память 2.0 занята ночным сном" -> "память 2.0 занята сном"
        else -> when {
            // A postponed entry with no note is treated the same as busy.
            note == null -> "чат был занят"
            // Any note with the checkpoint: prefix means the state write failed; every other note
            // is shown verbatim.
            note.startsWith("checkpoint:") -> "запись состояния не удалась"
            else -> note
        }
    }

    /**
     * Formats at as day.month hours:minutes in the given zone, e.g. at = 0 with UTC gives "01.01
     * 00:00", then joins reason and outcome text with " · ".
     */
    fun title(e: Entry, zone: ZoneId = ZoneId.systemDefault()): String =
        DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(zone).format(Instant.ofEpochMilli(e.at)) +
            " · " + reasonText(e.reason) + " · " + outcomeText(e)

    /**
     * Only the parts that are present are joined with ", ", and null is returned when none are
     * present. Session ids are cut to their first 8 characters, and the arrow with the new id
     * appears only when toSession is also set.
     */
    fun details(e: Entry): String? = listOfNotNull(
        e.left.takeIf { it.isNotEmpty() }?.let { "осталось: " + it.joinToString("; ") },
        e.memory?.let { "память: " + AssistantMemoryEngine.engine(it).title },
        e.tokensBefore?.let { "было " + ruThousands(it) + " токенов" },
        e.checkpointTokens?.let { "запись состояния — " + ruThousands(it) },
        e.fromSession?.let { from ->
            "разговор " + from.take(8) + (e.toSession?.let { " → " + it.take(8) } ?: "")
        },
    ).joinToString(", ").takeIf { it.isNotBlank() }

    /** Время последнего состоявшегося обновления (или 0, если его не было). */
    fun measureSince(s: SessionInfo): Long =
        log(s).firstOrNull { it.outcome == "restarted" || it.outcome == "done" || it.outcome == "compacted" }?.at ?: 0L

    /* ----------------------------------------- лимит контекста --- */
    data class Limit(
        val configured: Long,
        val effective: Long,
        val nativeAt: Long?,
        val window: Long?,
    )

    /**
     * Reads its own metadata key, separate from KEY. Both configured and effective must be longs,
     * otherwise the whole limit is null; nativeAt and window stay optional.
     */
    fun limit(s: SessionInfo): Limit? {
        val l = s.metadata["homeagentContextLimitV1"]
        val configured = l["configured"].long ?: return null
        val effective = l["effective"].long ?: return null
        return Limit(configured, effective, l["nativeAt"].long, l["window"].long)
    }

    /* ----------------------------------------- ответы машины --- */
    sealed interface Answer {
        /**
         * The machine accepted the request (ok true); the refresh itself may not have happened
         * yet.
         */
        data object Queued : Answer
        /**
         * Carries user-facing text ready for display.
         */
        data class Failed(val text: String) : Answer
    }

    /**
     * Reset checks busy before delegating to answerOf; since answerOf maps busy to the same BUSY
     * text, the result is identical either way.
     */
    fun resetAnswerOf(json: JsonElement?): Answer =
        if (json["error"].str == "busy") Answer.Failed(BUSY) else answerOf(json)

    /**
     * Errors that MachineRetry.lacks accepts get the "update ZenmeRex" text. All others go
     * through ErrorText, with a fallback for when it has no text.
     */
    fun resetErrorOf(error: Throwable): Answer.Failed =
        if (MachineRetry.lacks(error)) {
            Answer.Failed(NO_RESET)
        } else {
            Answer.Failed(ErrorText.of(error, "машина не ответила"))
        }

    /**
     * Switch-specific error codes are checked first; anything else, including a successful ok
     * reply, goes through answerOf.
     */
    fun switchAnswerOf(json: JsonElement?): Answer = when (json["error"].str) {
        "sandbox_trial" -> Answer.Failed(
            "этой нейросети в клетке на компьютере ассистента пока не на чем работать. " +
                "Выберите для неё сервис моделей в «Модели» или другую нейросеть"
        )
        "busy" -> Answer.Failed(BUSY)
        "invalid_request" -> Answer.Failed("компьютер не понял запрос: такой модели или провайдера нет")
        else -> answerOf(json)
    }

    /**
     * Same split as resetErrorOf, differing only in the old-version text.
     */
    fun switchErrorOf(error: Throwable): Answer.Failed =
        if (MachineRetry.lacks(error)) {
            Answer.Failed(NO_SWITCH)
        } else {
            Answer.Failed(ErrorText.of(error, "машина не ответила"))
        }

    /** Предупреждение, если смену аккаунта просили, а машина её не подтвердила. */
    fun accountNotTaken(json: JsonElement?, askedAccount: Boolean): String? =
        if (askedAccount && json["ok"].bool == true && json["accounts"].bool != true) {
            "на компьютере старая версия ZenmeRex: модель сменится, а аккаунт останется прежним — обновите ZenmeRex на компьютере"
        } else {
            // Null means no warning: no account change was asked, the reply was not ok, or the
            // machine set accounts to true.
            null
        }

    /**
     * ok must be exactly true; a null json, a missing ok or ok false all lead to Failed. Known
     * error codes map to fixed texts and unknown codes are shown raw, e.g.
     * {"ok":false,"error":"not_found"} yields Failed with the chat-not-found text.
     */
    fun answerOf(json: JsonElement?): Answer =
        if (json["ok"].bool == true) {
            Answer.Queued
        } else {
            Answer.Failed(
                when (val error = json["error"].str) {
                    // A reply without an error code gets the same outdated-machine text as
                    // unsupported.
                    null -> "на машине старая версия — обновите её"
                    "not_an_assistant" -> "это не чат ассистента"
                    "not_claude" ->
                        "на компьютере старая версия ZenmeRex: у ассистента на Codex обновление появится после её обновления"
                    "busy" -> BUSY
                    "unsupported" -> "на машине старая версия — обновите её"
                    "not_found" -> "машина не нашла этот чат"
                    else -> error
                }
            )
        }
}
