package com.zenmerex.app.core.phone

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The client half of the phone-actions tool. Pure: no Android, only
 * [JsonElement] navigation via the JSON helpers in `core.model`.
 *
 * A request reaches the phone as an `event` custom message:
 *
 *   { "type": "event", "data": {
 *       "type": "zenmerex-phone-action", "by": "agent",
 *       "id": "<a>", "action": "alarm"|"timer"|"calendar"|"app"|"settings"|"call",
 *       "params": { ... }, "reason": "<why>", "ttlMs": <int>
 *   } }
 *
 * Results come back on a USER message, as a meta extra on a text result note:
 *
 *   meta.zenmerexPhoneV1 = { v,id,status,action,device?,deviceId?,detail?,label?,confirmed? }
 */
object PhoneActions {
    const val EVENT = "zenmerex-phone-action"
    const val RESULT_META = "homeagentPhoneV1"
    /** Meta key under which a user row carries the device it was sent from. */
    const val DEVICE_META = "homeagentDeviceV1"

    const val MAX_TTL_MS = 3_600_000L   // 1 h
    const val DEFAULT_TTL_MS = 600_000L

    const val NO_CALENDAR = "Календарь для событий не выбран"

    /** Wire ids of the settings pages we can open, with their human names. */
    val SETTINGS_PAGES = mapOf(
        "wifi" to "Wi\u2011Fi", "bluetooth" to "Bluetooth", "mobile_data" to "мобильной сети",
        "battery" to "батареи", "sound" to "звука", "display" to "экрана",
        "do_not_disturb" to "«Не беспокоить»", "location" to "местоположения",
        "notifications" to "уведомлений", "apps" to "приложений", "date_time" to "даты и времени",
        "assistant" to "ассистента по умолчанию", "default_apps" to "приложений по умолчанию",
    )

    enum class Status(val wire: String) {
        Done("done"), Opened("opened"), Declined("declined"), Failed("failed"),
        Cancelled("cancelled");

        companion object {
            /**
             * Null for null or any unknown wire string.
             */
            fun of(s: String?) = entries.find { it.wire == s }
        }
    }

    /** What the agent asked this phone to do. */
    sealed interface Action {
        data class Alarm(val hour: Int, val minute: Int, val days: List<Int>, val label: String?) : Action
        data class Timer(val seconds: Int, val label: String?) : Action
        data class Calendar(
            val title: String, val start: Long, val end: Long?,
            val allDay: Boolean, val location: String?,
        ) : Action
        data class OpenApp(val app: String) : Action
        data class Settings(val page: String) : Action
        data class Call(val number: String, val name: String?) : Action
    }

    /** A validated request. */
    data class Request(
        val id: String,
        val action: Action,
        val reason: String?,
        val seq: Long,
        val createdAt: Long,
        val deadline: Long,
    )

    /** A status report, read back from the follow-up note's meta. */
    data class Result(
        val id: String,
        val status: Status,
        val device: String?,
        val deviceId: String?,
        val detail: String?,
        val seq: Long,
        /** false = the action was not confirmed. An absent flag reads as true. */
        val confirmed: Boolean = true,
        /** The user's own name for what was opened, for an [Action.OpenApp]. */
        val label: String? = null,
    )

    /**
     * Digits only with an optional leading plus; spaces, dashes or brackets fail the match and
     * reject the request.
     */
    private val NUMBER = Regex("^\\+?\\d{3,20}$")
    /**
     * A lowercase letter then up to 39 more lowercase letters, digits or underscores, 40
     * characters at most; a page outside SETTINGS_PAGES still parses.
     */
    private val PAGE = Regex("^[a-z][a-z0-9_]{0,39}$")

    /** True only when [body] is a phone-action request event. */
    fun isRequest(body: JsonElement?): Boolean =
        (body.get("content").get("type").str == "event" &&
            body.get("content").get("data").get("type").str == EVENT)

    /** Extract a validated request from an agent-authored `event`, or null when
     *  any field is missing or out of range. */
    fun parse(row: RawMessage): Request? {
        /**
         * Both the row's role and the event's `by` must say agent; either alone is rejected.
         */
        if (!isRequest(row.body) || row.body.get("role").str != "agent") return null
        val d = row.body.get("content").get("data")
        if (d.get("by").str != "agent") return null

        /**
         * A blank id rejects the request, since results are matched back by id.
         */
        val id = d.get("id").str?.takeIf(String::isNotBlank) ?: return null
        val p = d.get("params")
        val action: Action = when (d.get("action").str) {
            "alarm" -> Action.Alarm(
                hour = p.get("hour").long?.toInt()?.takeIf { it in 0..23 } ?: return null,
                minute = p.get("minute").long?.toInt()?.takeIf { it in 0..59 } ?: return null,
                days = (p.get("days").arr ?: emptyList())
                    .mapNotNull { it.long?.toInt()?.takeIf { d -> d in 1..7 } }
                    .distinct().sorted(),
                label = p.get("label").str?.takeIf(String::isNotBlank),
            )
            "timer" -> Action.Timer(
                seconds = p.get("seconds").long?.toInt()?.takeIf { it in 1..86_400 }
                    ?: return null,
                label = p.get("label").str?.takeIf(String::isNotBlank),
            )
            "calendar" -> Action.Calendar(
                title = p.get("title").str?.takeIf(String::isNotBlank) ?: return null,
                start = p.get("start").long ?: return null,
                end = p.get("end").long,
                allDay = p.get("allDay").bool == true,
                location = p.get("location").str?.takeIf(String::isNotBlank),
            )
            "app" -> Action.OpenApp(p.get("app").str?.takeIf(String::isNotBlank) ?: return null)
            "call" -> Action.Call(
                number = p.get("number").str?.takeIf { NUMBER.matches(it) } ?: return null,
                name = p.get("name").str?.takeIf(String::isNotBlank),
            )
            "settings" -> Action.Settings(p.get("page").str?.takeIf { PAGE.matches(it) } ?: return null)
            else -> return null // an action type we do not know
        }

        /**
         * An absent ttlMs means 10 minutes; any value is clamped to 1 min..1 h, e.g. 5000 becomes
         * 60000, so the deadline is createdAt + 60000.
         */
        val ttl = (d.get("ttlMs").long ?: DEFAULT_TTL_MS).coerceIn(60_000L, MAX_TTL_MS)
        return Request(
            id = id, action = action, reason = d.get("reason").str?.takeIf(String::isNotBlank),
            seq = row.seq, createdAt = row.createdAt, deadline = row.createdAt + ttl,
        )
    }

    /** Runs with no tap: everything but a phone call. */
    fun safe(a: Action) = a !is Action.Call

    // ── result channel ──────────────────────────────────────────────────

    /** Meta for the phone→agent status note. `confirmed` is only written when false. */
    fun resultMeta(
        id: String,
        status: Status,
        action: Action,
        device: String?,
        deviceId: String?,
        detail: String?,
        /** The user's own words for what was opened (see [Action.OpenApp]). */
        label: String? = null,
        confirmed: Boolean = true,
    ): Map<String, JsonElement> {
        val v = buildMap<String, JsonElement> {
            put("v", JsonPrimitive(1))
            put("id", JsonPrimitive(id))
            put("status", JsonPrimitive(status.wire))
            put("action", JsonPrimitive(kind(action)))
            device?.let { put("device", JsonPrimitive(it)) }
            deviceId?.let { put("deviceId", JsonPrimitive(it)) }
            detail?.let { put("detail", JsonPrimitive(it)) }
            label?.let { put("label", JsonPrimitive(it)) }
            // Written only when false, so a reader that treats absence as true gets the same value
            // back.
            if (!confirmed) put("confirmed", JsonPrimitive(false))
        }
        return mapOf(RESULT_META to JsonObject(v))
    }

    /** Parse one chat row's meta as a status report, or null if it is not one. */
    fun parseResult(meta: JsonElement?, seq: Long = 0): Result? {
        if (meta !is JsonObject) return null
        val r = meta[RESULT_META]?.obj ?: return null
        val id = r.get("id").str ?: return null
        // An unknown or missing status makes the whole report unreadable, via Status.of returning
        // null.
        val status = Status.of(r.get("status").str) ?: return null
        return Result(
            id = id, status = status, device = r.get("device").str,
            deviceId = r.get("deviceId").str, detail = r.get("detail").str, seq = seq,
            // Anything but an explicit false counts as confirmed.
            confirmed = r.get("confirmed").bool != false,
            label = r.get("label").str,
        )
    }

    /**
     * Checks only that the key exists; a malformed report still counts here although parseResult
     * would reject it.
     */
    fun isResult(meta: JsonElement?): Boolean =
        (meta as? JsonObject)?.containsKey(RESULT_META) == true

    /** All status reports in a set of rows, by request id (later beats earlier). */
    fun results(rows: Collection<RawMessage>): Map<String, Result> {
        val out = HashMap<String, Result>()
        // Sorting by seq makes a later report for the same id overwrite an earlier one, whatever
        // order the rows arrive in.
        for (row in rows.sortedBy { it.seq }) {
            // Reports are read only from user rows; the same meta on an agent row is ignored.
            if (row.body.get("role").str != "user") continue
            val r = parseResult(row.body.get("meta"), row.seq) ?: continue
            out[r.id] = r
        }
        return out
    }

    /** Deterministic local id of the status note for request [id] and [status]. */
    fun resultLocalId(id: String, status: Status) = "zenmerex-phone-$id-${status.wire}"

    /** The device of the latest plain user text before [beforeSeq], or null. */
    fun sourceDevice(rows: Collection<RawMessage>, beforeSeq: Long): String? {
        val src = rows
            .filter {
                // Strictly before beforeSeq, and status notes are skipped, so a result note is
                // never taken as the request's source.
                it.seq < beforeSeq &&
                    it.body.get("role").str == "user" &&
                    it.body.get("content").get("type").str == "text" &&
                    !isResult(it.body.get("meta"))
            }
            .maxByOrNull { it.seq } ?: return null
        // Null both when no row qualifies and when the latest one carries no device meta.
        return src.body.get("meta").get(DEVICE_META).str
    }

    // ── the decision ────────────────────────────────────────────────────

    /**
     * What to do with one agent request.
     *
     *  • [Auto]  — run it now, without a prompt.
     *  • [Ask]   — ask the person first.
     *  • [Show]  — requested from another device; only show it.
     *  • [Gone]  — expired or already settled; show nothing.
     */
    enum class Plan { Auto, Ask, Show, Gone }

    fun plan(
        r: Request, now: Long,
        assistant: Boolean,
        /** null = the source device is unknown. */
        source: String?, me: String, done: Boolean,
        quiet: Boolean = true,
        /** Whether the action may be run without the person's attention. */
        backgroundOk: Boolean = true,
    ): Plan = decide(r, now, assistant, source, me, done, quiet, backgroundOk).plan

    /** [plan], with the sentence that explains it; `why` is null when no reason is given. */
    data class Decision(val plan: Plan, val why: String? = null)

    fun decide(
        r: Request, now: Long,
        assistant: Boolean,
        source: String?, me: String, done: Boolean,
        quiet: Boolean = true,
        backgroundOk: Boolean = true,
    ): Decision {
        /**
         * The order matters: a settled or expired request is dropped before anything else, and the
         * other-device check comes before the call check, so a call asked for elsewhere is only
         * shown, never prompted.
         */
        if (done || now >= r.deadline) return Decision(Plan.Gone)
        /**
         * A known source that is not this device yields Show even for an action that could run
         * unprompted.
         */
        if (source != null && source != me) return Decision(
            Plan.Show, "Попросили с другого устройства",
        )
        /**
         * A call always asks, with no reason sentence, whatever the source or permissions.
         */
        if (!safe(r.action)) return Decision(Plan.Ask)
        /**
         * An unknown source asks even for an otherwise automatic action.
         */
        if (source == null) return Decision(
            Plan.Ask, "Попросили не с этого телефона",
        )
        if (!assistant) return Decision(Plan.Ask, "ZenmeRex не выбран цифровым ассистентом")
        if (!backgroundOk) return Decision(
            Plan.Ask, "Телефон не дал ZenmeRex сделать это самому",
        )
        /**
         * A calendar action runs unprompted only when `quiet` is true; otherwise it asks with
         * NO_CALENDAR as the reason.
         */
        if (r.action is Action.Calendar && !quiet) return Decision(
            Plan.Ask, NO_CALENDAR,
        )
        return Decision(Plan.Auto)
    }

    // ── what we write, said the way a person would write it ─────────────

    private fun kind(a: Action) = when (a) {
        is Action.Alarm -> "alarm"
        is Action.Timer -> "timer"
        is Action.Calendar -> "calendar"
        is Action.OpenApp -> "app"
        is Action.Settings -> "settings"
        is Action.Call -> "call"
    }

    /**
     * Minutes are zero-padded, hours are not: (7, 5) gives "7:05".
     */
    fun hhmm(h: Int, m: Int) = "%d:%02d".format(h, m)

    fun duration(seconds: Int): String {
        // 3725 seconds gives "1 ч 2 мин 5 с"; zero units are left out, so 3600 gives "1 ч" and 0
        // gives an empty string.
        val h = seconds / 3600; val m = seconds % 3600 / 60; val s = seconds % 60
        return listOfNotNull(
            h.takeIf { it > 0 }?.let { "$it ч" },
            m.takeIf { it > 0 }?.let { "$it мин" },
            s.takeIf { it > 0 }?.let { "$it с" },
        ).joinToString(" ")
    }

    private val ru = Locale.forLanguageTag("ru")

    /** Russian two-letter day abbreviations, Monday first. */
    private val DAY_NAMES = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

    private fun days(days: List<Int>): String? = when {
        days.isEmpty() -> null
        // These equality checks rely on the list being distinct and sorted, as parse makes it;
        // [5,4,3,2,1] would fall through to the day-by-day list.
        days == listOf(1, 2, 3, 4, 5) -> "по будням"
        days == listOf(6, 7) -> "по выходным"
        days == (1..7).toList() -> "каждый день"
        else -> days.joinToString(", ") { DAY_NAMES[it - 1] }
    }

    private fun whenText(a: Action.Calendar, zone: ZoneId): String {
        // An all-day start is read in UTC so its date does not shift with the zone.
        if (a.allDay) {
            // Reading in UTC assumes the all-day start is midnight UTC of that date; in a zone
            // west of UTC it would show the previous day.
            val d = Instant.ofEpochMilli(a.start).atZone(ZoneId.of("UTC"))
            return d.format(DateTimeFormatter.ofPattern("d MMM", ru)) + ", весь день"
        }
        val s = Instant.ofEpochMilli(a.start).atZone(zone)
        val day = s.format(DateTimeFormatter.ofPattern("EEE, d MMM, H:mm", ru))
        val e = a.end?.let { Instant.ofEpochMilli(it).atZone(zone) }
        // The end shows its date only when it falls on a different local day than the start, e.g.
        // "пт, 3 мая, 10:00–11:30".
        val tail = e?.let { end ->
            val sameDay = end.toLocalDate() == s.toLocalDate()
            "–" + end.format(DateTimeFormatter.ofPattern(if (sameDay) "H:mm" else "d MMM, H:mm", ru))
        }.orEmpty()
        return "$day$tail"
    }

    /** A short phrase for the action ("будильник на 7:30 по будням"). */
    fun summary(a: Action, zone: ZoneId = ZoneId.systemDefault(), label: String? = null): String = when (a) {
        is Action.Alarm -> {
            val at = hhmm(a.hour, a.minute)
            val dd = days(a.days)?.let { " $it" } ?: ""
            val what = a.label?.let { " «$it»" } ?: ""
            "будильник на $at$dd$what"
        }
        is Action.Timer -> "таймер на ${duration(a.seconds)}${a.label?.let { " «$it»" } ?: ""}"
        is Action.Calendar -> "событие «${a.title}», ${whenText(a, zone)}${a.location?.let { " · $it" } ?: ""}"
        // The user's own name for the app when given, else the app id.
        is Action.OpenApp -> "приложение «${label ?: a.app}»"
        // The human name for the page when known, else its id.
        is Action.Settings ->
            "настройки ${SETTINGS_PAGES[a.page] ?: "телефона («${a.page}»)"}"
        is Action.Call -> "звонок — ${a.name?.plus(", ") ?: ""}${number(a.number)}"
    }

    /** The number with Russian grouping; anything else is returned untouched. */
    fun number(n: String): String = RU_NUMBER.matchEntire(n)?.groupValues
        ?.let { "${it[1]}\u00A0${it[2]}\u00A0${it[3]}\u2011${it[4]}\u2011${it[5]}" } ?: n

    /**
     * Only 11-digit numbers starting +7 or 8 are grouped; "89991234567" becomes "8 999 123‑45‑67"
     * with non-breaking spaces and hyphens so it does not wrap.
     */
    private val RU_NUMBER = Regex("""^(\+7|8)(\d{3})(\d{3})(\d{2})(\d{2})$""")

    /** Verb for the action ("Поставить", "Позвонить", ...). */
    fun verb(a: Action): String = when (a) {
        is Action.Alarm -> "Поставить"
        is Action.Timer -> "Запустить"
        is Action.Calendar -> "Добавить"
        is Action.OpenApp, is Action.Settings -> "Открыть"
        is Action.Call -> "Позвонить"
    }

    /** The question shown on screen ("Поставить будильник на 7:30?"); a call
     *  reads "Позвонить: <name>, <number>?". */
    fun question(a: Action, zone: ZoneId = ZoneId.systemDefault(), label: String? = null): String {
        // A call skips the verb-plus-summary form so the name and number come first.
        if (a is Action.Call) {
            val who = a.name?.plus(", ") ?: ""
            return "Позвонить: $who${number(a.number)}?"
        }
        return "${verb(a)} ${summary(a, zone, label)}?"
    }

    /** The next moment after [now] the alarm fires, keeping to its weekday set;
     *  today is included when today's time is still ahead. */
    fun nextAlarmAt(a: Action.Alarm, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        val today = Instant.ofEpochMilli(now).atZone(zone)
        // Today plus the following seven days.
        for (offset in 0L..7L) {
            val day = today.toLocalDate().plusDays(offset)
            val at = day.atTime(a.hour, a.minute).atZone(zone)
            // A time exactly equal to now counts as passed, so the result is always strictly after
            // now.
            if (!at.isAfter(today)) continue
            // An empty weekday set is a one-shot alarm: the first future occurrence wins.
            if (a.days.isEmpty() || day.dayOfWeek.value in a.days) return at.toInstant().toEpochMilli()
        }
        // Not reached for a weekday set within 1..7; kept total rather than throwing.
        return today.toLocalDate().plusDays(1).atTime(a.hour, a.minute).atZone(zone)
            .toInstant().toEpochMilli()
    }

    /** The text of the result note. [device] is the resolved display name. */
    fun resultText(
        r: Request, status: Status, device: String?, detail: String?,
        zone: ZoneId = ZoneId.systemDefault(),
        label: String? = null,
        /** See [resultMeta]: false marks a `done` that was not confirmed. */
        confirmed: Boolean = true,
    ): String {
        val what = summary(r.action, zone, label)
        val verdict = when (status) {
            // `confirmed` changes only the Done wording; other statuses ignore it.
            Status.Done -> if (confirmed) "сделано — $what"
                else "выполнено, но не подтверждено — $what"
            Status.Opened -> "открыт экран, закончит человек — $what"
            Status.Declined -> "человек отказался — $what"
            Status.Failed -> "не получилось — $what"
            Status.Cancelled -> "человек отменил — $what"
        }
        val from = device?.let { " «$it»" } ?: ""
        // The trailing request id lets a reader match the note to its request.
        return "[Телефон$from] $verdict${detail?.let { ". $it" } ?: ""}" +
            " (phone_action ${r.id})"
    }
}
