/*
 * Turns agent gateway messages into pomodoro start or stop requests, renders them as Russian
 * thread lines, and tracks which ones have been answered. parse accepts only a message whose role
 * is agent, with an event content carrying this feature's data type, by agent, a non-blank id and
 * a known action. lineMeta builds the meta placed on a line, keyed by request id. answered
 * collects those ids back from user rows, so callers can tell which requests already have a user
 * reply.
 */
package com.zenmerex.app.core.pomodoro

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.text.ruPlural
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Событие 🍅: content.type=event + data.type="zenmerex-pomodoro", action: "start" | "stop".
 * start плоский: params {work, break, task?, label?}; stop: params нет.
 */
object Pomodoro {

    /** sealed: Start всегда с work/rest, Stop без параметров. */
    sealed interface Action {
        data class Start(val work: Int, val rest: Int, val task: String? = null, val label: String? = null) : Action
        data object Stop : Action
    }

    /**
     * deadline is an absolute time, createdAt plus the clamped TTL, in the same units as
     * createdAt.
     */
    data class Request(val id: String, val action: Action, val seq: Long, val createdAt: Long, val deadline: Long)

    /** Парсинг gateway-сообщения. null — не наш Pomodoro или параметры вне границ
     *  (work 1..120, rest 1..60); ttlMs зажимается в 60 сек..1 час. */
    fun parse(row: RawMessage): Request? {
        val m: JsonElement = row.body ?: return null
        if (m["role"].str != "agent") return null
        val c = m["content"]
        if (c["type"].str != "event") return null
        val d = c["data"]
        if (d["type"].str != EVENT) return null
        if (d["by"].str != "agent") return null
        /**
         * A missing or blank id rejects the whole message, because the id is what answered later
         * matches against.
         */
        val id = d["id"].str?.takeIf { it.isNotBlank() } ?: return null
        val p = d["params"]
        val action = when (d["action"].str) {
            "start" -> {
                // A missing work value falls back to WORK. An explicit 0 or 121 fails the range
                // check and rejects the message.
                val work = p["work"].long?.toInt() ?: WORK
                if (work !in 1..120) return null
                val rest = p["break"].long?.toInt() ?: BREAK
                if (rest !in 1..60) return null
                Action.Start(work, rest, p["task"].str?.takeIf { it.isNotBlank() }, p["label"].str?.takeIf { it.isNotBlank() })
            }
            "stop" -> Action.Stop
            else -> return null
        }
        /**
         * For example, ttlMs 5000 becomes 60000, a missing value becomes 600000, and 7200000 is
         * cut to 3600000.
         */
        val ttl = (d["ttlMs"].long ?: DEFAULT_TTL_MS).coerceIn(60_000, MAX_TTL_MS)
        return Request(id, action, row.seq, row.createdAt, row.createdAt + ttl)
    }

    /** Строка запроса для треда, с лейблом, если он есть. */
    fun line(r: Request): String = when (val a = r.action) {
        is Action.Start -> {
            // A label becomes a suffix such as " · Отчёт". Without a label the suffix is empty.
            val lbl = a.label?.let { " · $it" } ?: ""
            "Помодоро на компьютере: ${minutes(a.work)} работы, потом ${minutes(a.rest)} перерыва$lbl"
        }
        Action.Stop -> "Помодоро на компьютере: остановить"
    }

    /** Поля meta строки: источник и состояние помодоро-запроса. */
    fun lineMeta(request: String?, status: String): Map<String, JsonElement> = mapOf(
        "homeagentSourceV1" to JsonObject(mapOf("kind" to JsonPrimitive("pomodoro"))),
        LINE_META to JsonObject(buildMap<String, JsonElement> {
            put("v", JsonPrimitive(1))
            // When request is null, the id key is omitted entirely rather than written as null.
            request?.let { put("id", JsonPrimitive(it)) }
            put("status", JsonPrimitive(status))
        }),
    )

    /** id запросов, для которых есть user-строка с meta.zenmerexPomodoroV1.id. */
    fun answered(rows: Collection<RawMessage>): Set<String> = rows.mapNotNullTo(HashSet()) { r ->
        if (r.body["role"].str != "user") null
        else (r.body["meta"] as? JsonObject)?.get("homeagentPomodoroV1")?.obj?.get("id")?.str
    }

    const val EVENT = "zenmerex-pomodoro"
    /**
     * answered reads this same key as a literal, so both must change together.
     */
    const val LINE_META = "homeagentPomodoroV1"

    const val WORK = 25
    const val BREAK = 5
    // дефолт 10 минут, потолок 1 час
    const val DEFAULT_TTL_MS = 10 * 60_000L
    const val MAX_TTL_MS = 60 * 60_000L

    /**
     * Joins n with whichever of the three noun forms ruPlural picks for n.
     */
    fun minutes(n: Int) = "$n ${ruPlural(n, "минута", "минуты", "минут")}"
    fun tomatoes(n: Int) = "$n ${ruPlural(n, "помидор", "помидора", "помидоров")}"
}
