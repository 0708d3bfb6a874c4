package com.zenmerex.app.core.plans

import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MessageSources
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * The assistants' own timeline: cloud automations, "at" reminders in their chats
 * and their night work, shown next to the user's plans.
 */
object AssistantPlans {

    /** Prefix of the ids of assistant entries. */
    const val ID_PREFIX = "asst:"

    /**
     * 10_800_000 ms is 3 hours.
     */
    const val DENSE_INTERVAL_MS = 10_800_000L

    /** Night phases: title, start time and duration in minutes. */
    fun nightWorks(start: LocalTime = AssistantSleepTime.DEFAULT): List<Triple<String, LocalTime, Long>> = listOf(
        Triple("Сон: уборка памяти", start, 30),
        Triple("Обновление памяти", start.plusMinutes(30), 90),
    )

    /** What is drawn on the shared timeline. Unknown ids fall back to [Mine]. */
    enum class Layer(val id: String, val title: String) {
        Mine("mine", "Мои"),
        Assistants("assistants", "Ассистенты"),
        All("all", "Все"),
        ;

        companion object {
            /**
             * Null and unknown ids both give Mine.
             */
            fun of(id: String?): Layer = Layer.entries.firstOrNull { it.id == id } ?: Mine
        }
    }

    enum class Kind { Schedule, Alarm, Night }

    data class Entry(
        /** Namespaced by [ID_PREFIX]. */
        val id: String,
        val assistant: Assistants.Assistant,
        val kind: Kind,
        val title: String,
        val start: Instant,
        /** Set when the phase has a duration. */
        val end: Instant? = null,
        /** Fires some time within the day rather than at [start]. */
        val dayOnly: Boolean = false,
        /** Title of the user's event this run falls into, if any. */
        val waitsFor: String? = null,
        /** Runs of one schedule share this key; see [next]. */
        val series: String = id,
    )

    /**
     * All the times within [from]..[to] (inclusive) at which the assistants act:
     * enabled cloud automations, "at" reminders from [scheduled] and, for assistants
     * with [hasNightWorks], their night phases starting at [nightStart] in [nightZone]
     * (or [zone] when not given).
     *
     * Entries falling into one of the user's own events from [personal] get [Entry.waitsFor].
     */
    fun build(
        assistants: List<Assistants.Assistant>,
        automations: List<HappierClient.Automation>,
        scheduled: Map<String, List<ScheduledItem>>,
        from: Instant,
        to: Instant,
        zone: ZoneId,
        personal: Collection<PlanItem> = emptyList(),
        hasNightWorks: (Assistants.Assistant) -> Boolean = { false },
        nightStart: LocalTime = AssistantSleepTime.DEFAULT,
        nightZone: ZoneId? = null,
    ): List<Entry> {
        // If two assistants share a session id, the last one wins.
        val bySession = assistants.associateBy { it.session.id }
        val out = ArrayList<Entry>()

        for (a in automations) {
            if (!a.enabled) continue
            // Automations without a session, or with a session no listed assistant owns, are not
            // shown.
            val sid = a.existingSessionId ?: continue
            val assistant = bySession[sid] ?: continue
            for (t in SchedulePlans.times(a, from, to, zone)) {
                // Day-only runs are shown with their cadence. For example, everyMs 5_400_000 gives
                // "каждые 90 мин".
                val title = if (t.dayOnly) when (val s = a.schedule) {
                    is HappierClient.Schedule.Interval -> "${a.name} · каждые ${s.everyMs / 60_000} мин"
                    else -> "${a.name} · несколько раз в день"
                } else a.name
                out += Entry(
                    id = "$ID_PREFIX${a.id}:${t.start.toEpochMilli()}",
                    assistant = assistant,
                    kind = Kind.Schedule,
                    title = title,
                    start = t.start,
                    dayOnly = t.dayOnly,
                    series = a.id,
                )
            }
        }

        for ((sid, items) in scheduled) {
            val assistant = bySession[sid] ?: continue
            for (s in items) {
                // Only pending items with a fixed delivery time.
                if (s.status != "scheduled" || s.trigger != "at") continue
                val at = Instant.ofEpochMilli(s.deliverAt)
                // Both bounds are inclusive.
                if (at.isBefore(from) || at.isAfter(to)) continue
                // Items whose source cannot be parsed are skipped.
                val src = MessageSources.parse(s.raw?.get("meta"), s.localId, s.text) ?: continue
                out += Entry(
                    id = "$ID_PREFIX$sid:${s.localId}",
                    assistant = assistant,
                    kind = if (src.kind == MessageSources.Kind.Automation) Kind.Schedule else Kind.Alarm,
                    title = if (src.kind == MessageSources.Kind.Automation) src.title else "Будильник: ${src.title}",
                    start = at,
                )
            }
        }

        for (a in assistants) {
            if (!hasNightWorks(a)) continue
            // Walks every local day in `zone` that `from`..`to` touches. The check below trims
            // phases at the edges.
            var day = from.atZone(zone).toLocalDate()
            val last = to.atZone(zone).toLocalDate()
            while (!day.isAfter(last)) {
                for ((title, t, min) in nightWorks(nightStart)) {
                    // The day is counted in `zone`, but the night start is placed in `nightZone`,
                    // so `at` can fall outside `from`..`to` and be skipped.
                    val at = day.atTime(t).atZone(nightZone ?: zone).toInstant()
                    if (at.isBefore(from) || at.isAfter(to)) continue
                    // The id holds the day, hour and minute, so each phase on each day gets its
                    // own entry.
                    out += Entry(
                        id = "$ID_PREFIX${a.session.id}:night:$day:${t.hour}${t.minute}",
                        assistant = a,
                        kind = Kind.Night,
                        title = title,
                        start = at,
                        end = at.plusSeconds(min * 60),
                        series = "night:${a.session.id}:$title",
                    )
                }
                day = day.plusDays(1)
            }
        }

        // Look 12 hours back so that events which began before `from` still count.
        val windows = Quiet.windows(personal, from.minusSeconds(12 * 3600), to, zone)
        // Day-only entries have no exact time, so they never get waitsFor.
        return out
            .map { e -> if (e.dayOnly) e else Quiet.at(windows, e.start)?.let { e.copy(waitsFor = it) } ?: e }
            .sortedBy { it.start }
    }

    /** Shown side by side with the user's plans; see [isAssistants]. */
    fun items(entries: List<Entry>, zone: ZoneId): List<PlanItem> = entries.map { e ->
        val at = e.start.atZone(zone)
        PlanItem(
            id = e.id,
            type = PlanType.Event,
            title = e.title,
            by = e.assistant.session.id,
            at = if (e.dayOnly) at.toLocalDate().toString() else PlanWhen.write(at.toLocalDate(), at.toLocalTime(), zone),
            end = if (e.dayOnly) null else e.end?.let { end ->
                end.atZone(zone).let { PlanWhen.write(it.toLocalDate(), it.toLocalTime(), zone) }
            },
            tz = zone.id,
            createdAt = 0L,
            updatedAt = 0L,
        )
    }

    /**
     * Quiet.windows uses this to leave assistant entries out, so they never become quiet windows
     * themselves.
     */
    fun isAssistants(item: PlanItem): Boolean = item.id.startsWith(ID_PREFIX)

    /** Drops night work, unless it falls into one of the user's events. */
    fun together(entries: List<Entry>): List<Entry> =
        entries.filter { it.kind != Kind.Night || it.waitsFor != null }

    /**
     * The nearest upcoming run of each series, sorted by start.
     *
     * Day-only runs count from the start of today.
     */
    fun next(entries: List<Entry>, now: Instant, zone: ZoneId): List<Entry> {
        val today = now.atZone(zone).toLocalDate()
        return entries
            .filter { if (it.dayOnly) !it.start.atZone(zone).toLocalDate().isBefore(today) else !it.start.isBefore(now) }
            .groupBy { it.series }
            .map { (_, runs) -> runs.minBy { it.start } }
            .sortedBy { it.start }
    }

    /**
     * When the automation runs within [from]..[to] (inclusive), at most 500 times.
     * Manual automations have no time.
     */
    fun runTimes(a: HappierClient.Automation, from: Instant, to: Instant): List<Instant> =
        when (val s = a.schedule) {
            is HappierClient.Schedule.Interval -> {
                // At least one minute, so a zero or negative interval cannot make the loop below
                // run forever.
                val step = s.everyMs.coerceAtLeast(60_000)
                val anchor = a.nextRunAt ?: return emptyList()
                // First point of the anchor's grid at or after `from`.
                var t = anchor + Math.floorDiv(from.toEpochMilli() - anchor + step - 1, step) * step
                val out = ArrayList<Instant>()
                // At most 500 points.
                while (t <= to.toEpochMilli() && out.size < 500) {
                    out += Instant.ofEpochMilli(t)
                    t += step
                }
                out
            }
            is HappierClient.Schedule.Cron -> {
                val cron = Cron.parse(s.expr) ?: return emptyList()
                // A missing or unknown timezone falls back to the system default rather than
                // failing.
                val z = s.timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
                cron.times(from, to, z)
            }
            HappierClient.Schedule.Manual -> emptyList()
        }

    /** A five-field unix cron: minute hour day-of-month month day-of-week. */
    class Cron private constructor(
        private val minutes: Set<Int>,
        private val hours: Set<Int>,
        private val days: Set<Int>,
        private val months: Set<Int>,
        private val weekdays: Set<Int>,
        private val anyDay: Boolean,
        private val anyWeekday: Boolean,
    ) {
        fun matches(d: LocalDate): Boolean {
            if (d.monthValue !in months) return false
            val dom = d.dayOfMonth in days
            // DayOfWeek runs Monday = 1 to Sunday = 7, and % 7 turns Sunday into 0 as cron counts
            // it.
            val dow = (d.dayOfWeek.value % 7) in weekdays
            // When both day fields are restricted, either one matching is enough.
            return when {
                // Both fields are "*" or "?", so every day of an allowed month matches.
                anyDay && anyWeekday -> true
                anyDay -> dow
                anyWeekday -> dom
                else -> dom || dow
            }
        }

        fun times(
            from: Instant,
            to: Instant,
            zone: ZoneId,
            limit: Int = 500,
        ): List<Instant> {
            val out = ArrayList<Instant>()
            var day = from.atZone(zone).toLocalDate()
            val last = to.atZone(zone).toLocalDate()
            // The limit is checked only between days, so the result can go past it by up to one
            // day's matches.
            while (!day.isAfter(last) && out.size < limit) {
                if (matches(day)) for (h in hours.sorted()) for (m in minutes.sorted()) {
                    // Uses java.time rules for local times. A time in a DST gap moves forward, and
                    // a time in an overlap takes the earlier offset.
                    val t = day.atTime(h, m).atZone(zone).toInstant()
                    if (!t.isBefore(from) && !t.isAfter(to)) out += t
                }
                day = day.plusDays(1)
            }
            return out
        }

        companion object {
            private val MONTHS = listOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")
            private val DAYS = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")

            /** Parses five fields; null if the expression or any field is invalid. */
            fun parse(expr: String): Cron? {
                val f = expr.trim().split(Regex("\\s+"))
                if (f.size != 5) return null
                // Weekday 7 is folded into 0, so "7" and "0" both mean Sunday. Names count from 1
                // for months (JAN = 1) and from 0 for weekdays (SUN = 0).
                return Cron(
                    minutes = field(f[0], 0, 59) ?: return null,
                    hours = field(f[1], 0, 23) ?: return null,
                    days = field(f[2], 1, 31) ?: return null,
                    months = field(f[3], 1, 12, MONTHS, 1) ?: return null,
                    weekdays = field(f[4], 0, 7, DAYS, 0)?.map { it % 7 }?.toSet() ?: return null,
                    anyDay = f[2] == "*" || f[2] == "?",
                    anyWeekday = f[4] == "*" || f[4] == "?",
                )
            }

            /**
             * One field: comma-separated lists of *, values, ranges and steps. Values may
             * also be given by [names], counted from [base].
             */
            private fun field(
                s: String,
                min: Int,
                max: Int,
                names: List<String> = emptyList(),
                base: Int = 0,
            ): Set<Int>? {
                val out = hashSetOf<Int>()
                for (part in s.split(',')) {
                    val parts = part.split('/')
                    val range = parts[0]
                    // Without "/" the step is 1. A step that is missing, not a number or not
                    // positive rejects the whole expression.
                    val step = parts.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 } ?: if (parts.size == 1) 1 else return null
                    val (lo, hi) = when {
                        // "?" means the same as "*".
                        range == "*" || range == "?" -> min to max
                        "-" in range -> {
                            val start = num(names, base, range.substringBefore('-')) ?: return null
                            val end = num(names, base, range.substringAfter('-')) ?: return null
                            start to end
                        }
                        else -> {
                            val start = num(names, base, range) ?: return null
                            // "5/15" runs from 5 to the field's maximum, so in minutes it gives 5,
                            // 20, 35, 50.
                            start to if (parts.size > 1) max else start
                        }
                    }
                    // Names and numbers outside the field's range, and reversed ranges such as
                    // "10-5", make the whole expression invalid.
                    if (lo !in min..max || hi !in min..max || lo > hi) return null
                    for (i in lo..hi step step) out += i
                }
                return out
            }

            /**
             * Names are matched case-insensitively. Any other text gives null.
             */
            private fun num(names: List<String>, base: Int, t: String): Int? =
                t.toIntOrNull() ?: names.indexOf(t.uppercase()).takeIf { it >= 0 }?.let { it + base }
        }
    }

    /**
     * Windows of the user's own timed events. Assistant entries falling into one of
     * them get [Entry.waitsFor]; the window stretches [MARGIN_MINUTES] past the event's end.
     */
    object Quiet {
        /** How long after an event's end it still counts. */
        const val MARGIN_MINUTES = 5L

        /** How long an event counts for if it has no end, or an end not after its start. */
        const val DEFAULT_MINUTES = 60L

        /** Longer events are not treated as quiet windows. */
        const val MAX_EVENT_HOURS = 12L

        data class Window(val title: String, val start: Instant, val end: Instant)

        /** The windows of the user's own events that occur within [from]..[to]. */
        fun windows(items: Collection<PlanItem>, from: Instant, to: Instant, zone: ZoneId): List<Window> =
            items
                .filter { it.type == PlanType.Event && !it.archived && !AssistantPlans.isAssistants(it) }
                .flatMap { item ->
                    PlanTime.occurrences(item, from, to, zone)
                        .filter { !it.dayOnly }
                        .mapNotNull { o ->
                            val end = o.end?.takeIf { it.isAfter(o.start) } ?: o.start.plusSeconds(DEFAULT_MINUTES * 60)
                            // Events longer than 12 hours are dropped. Together with the 12-hour
                            // look-back in build, this limits how far back an event can start and
                            // still cover `from`.
                            if ((end.epochSecond - o.start.epochSecond) > MAX_EVENT_HOURS * 3600) null
                            else Window(item.title, o.start, end)
                        }
                }
                .sortedBy { it.start }

        /** Title of the first window that contains [t], or null. */
        fun at(windows: List<Window>, t: Instant): String? =
            windows.firstOrNull { !t.isBefore(it.start) && t.isBefore(it.end.plusSeconds(MARGIN_MINUTES * 60)) }?.title
    }
}
