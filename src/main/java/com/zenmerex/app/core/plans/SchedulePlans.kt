/*
 * Turns automations into schedule entries for the window from `from` to `to`. `build` routes each
 * automation through `layer` and `hasTime`, then `times` and `target`, and produces a Catalog.
 * Automations on the assistant layer never become timed entries here; they appear only in the
 * untimed list. `items` converts entries into PlanItem events. `next` keeps the earliest upcoming
 * entry for each automation.
 */
package com.zenmerex.app.core.plans

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import java.time.Instant
import java.time.ZoneId

/** Derives work-layer schedule plans from automations. */
object SchedulePlans {
    const val ID_PREFIX = "work:"

    /** Ownership follows the targeted chat; untargeted automations belong to the work layer. */
    fun layer(
        automation: HappierClient.Automation,
        assistants: List<Assistants.Assistant>,
        sessions: Map<String, SessionInfo> = assistants.associate { it.session.id to it.session },
    ): AssistantPlans.Layer = when {
        assistants.any { it.session.id == automation.existingSessionId } -> AssistantPlans.Layer.Assistants
        // A session missing from the map makes this chain null, and null is not `true`, so the
        // automation falls through to the work layer.
        automation.existingSessionId?.let(sessions::get)?.let(Assistants::isAssistant) == true -> AssistantPlans.Layer.Assistants
        else -> AssistantPlans.Layer.All
    }

    /**
     * True only when every gate passes: enabled, has a template, and any targeted session still
     * exists. Interval schedules also need a known nextRunAt, and cron schedules need an
     * expression that parses.
     */
    fun hasTime(automation: HappierClient.Automation, sessions: Map<String, SessionInfo>): Boolean =
        automation.enabled &&
            automation.template != null &&
            (automation.existingSessionId == null || automation.existingSessionId in sessions) &&
            when (val schedule = automation.schedule) {
                HappierClient.Schedule.Manual -> false
                is HappierClient.Schedule.Interval -> automation.nextRunAt != null
                is HappierClient.Schedule.Cron -> AssistantPlans.Cron.parse(schedule.expr) != null
            }

    /** A targeted chat wins; otherwise the last segment of the directory, else a new-chat label. */
    fun target(
        automation: HappierClient.Automation,
        sessions: Map<String, SessionInfo>,
    ): String = automation.existingSessionId?.let { sessions[it]?.title ?: "Чат удалён" }
        ?: automation.directory?.trimEnd('/', '\\')?.substringAfterLast('/')?.substringAfterLast('\\')?.takeIf(String::isNotBlank)
        ?: "Новый чат"

    /**
     * The entry id joins the prefix, the automation id and the start in epoch millis. For example,
     * automation 7 starting at 1700000000000 gets "work:7:1700000000000".
     */
    fun build(
        assistants: List<Assistants.Assistant>,
        sessions: Map<String, SessionInfo>,
        automations: List<HappierClient.Automation>,
        from: Instant,
        to: Instant,
        zone: ZoneId,
    ): Catalog {
        val timed = mutableListOf<Entry>()
        val untimed = mutableListOf<HappierClient.Automation>()
        val assistantUntimed = mutableListOf<HappierClient.Automation>()
        automations.forEach { automation ->
            val layer = layer(automation, assistants, sessions)
            if (!hasTime(automation, sessions)) {
                // Untimed automations are kept in one of two lists, chosen by layer.
                if (layer == AssistantPlans.Layer.Assistants) assistantUntimed += automation else untimed += automation
                return@forEach
            }
            // Assistant-layer automations that do have a time are dropped entirely.
            if (layer == AssistantPlans.Layer.Assistants) return@forEach
            val times = times(automation, from, to, zone)
            times.forEach { time ->
                timed += Entry("$ID_PREFIX${automation.id}:${time.start.toEpochMilli()}", automation, target(automation, sessions), time.start, time.dayOnly)
            }
            // A schedulable automation with nothing to show in the window is still listed as
            // untimed.
            if (times.isEmpty()) untimed += automation
        }
        return Catalog(timed.sortedBy(Entry::start), untimed, assistantUntimed)
    }

    fun times(
        automation: HappierClient.Automation,
        from: Instant,
        to: Instant,
        zone: ZoneId,
    ): List<Time> {
        val runs = AssistantPlans.runTimes(automation, from, to)
        // Runs closer together than three hours are shown per day instead of individually.
        val crowded = when (val schedule = automation.schedule) {
            is HappierClient.Schedule.Interval -> schedule.everyMs < 10_800_000L
            is HappierClient.Schedule.Cron -> runs.zipWithNext().any { (first, second) ->
                second.toEpochMilli() - first.toEpochMilli() < 10_800_000L
            }
            HappierClient.Schedule.Manual -> false
        }
        // Days run inclusively from the local date of `from` to the local date of `to`. Each day
        // is queried over its own span, clipped to the window and ending 1 ms before the next
        // midnight.
        if (crowded) return generateSequence(from.atZone(zone).toLocalDate()) { it.plusDays(1) }
            .takeWhile { !it.isAfter(to.atZone(zone).toLocalDate()) }
            // Interval schedules mark every day; other schedules only days that have a run.
            .filter { day ->
                automation.schedule is HappierClient.Schedule.Interval ||
                    AssistantPlans.runTimes(automation, maxOf(from, day.atStartOfDay(zone).toInstant()), minOf(to, day.plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1))).isNotEmpty()
            }
            .map { Time(it.atStartOfDay(zone).toInstant(), dayOnly = true) }
            .toList()
        // A nextRunAt later than `to` is appended, so the list can hold one entry past the window.
        // This also keeps an automation out of the untimed list when it has no runs inside the
        // window.
        return (runs + listOfNotNull(automation.nextRunAt?.let(Instant::ofEpochMilli)?.takeIf { it.isAfter(to) })).map(::Time)
    }

    fun items(entries: List<Entry>, zone: ZoneId): List<PlanItem> = entries.map { occurrence ->
        val local = occurrence.start.atZone(zone)
        PlanItem(
            id = occurrence.id,
            type = PlanType.Event,
            title = occurrence.automation.name,
            at = if (occurrence.dayOnly) local.toLocalDate().toString() else PlanWhen.write(local.toLocalDate(), local.toLocalTime(), zone),
            tz = zone.id,
            createdAt = 0L,
            updatedAt = 0L,
            extra = listOfNotNull(occurrence.automation.existingSessionId?.let { "sessionId" to kotlinx.serialization.json.JsonPrimitive(it) }).toMap(),
        )
    }

    /**
     * A day-only entry stays current for its whole local day. A timed entry is kept only while its
     * start is at or after `now`.
     */
    fun next(entries: List<Entry>, now: Instant, zone: ZoneId): List<Entry> = entries
        .filter { occurrence ->
            if (occurrence.dayOnly) !occurrence.start.atZone(zone).toLocalDate().isBefore(now.atZone(zone).toLocalDate()) else !occurrence.start.isBefore(now)
        }
        .groupBy { it.automation.id }
        .values
        .map { group -> group.minBy(Entry::start) }
        .sortedBy(Entry::start)

    data class Entry(
        val id: String,
        val automation: HappierClient.Automation,
        val target: String,
        val start: Instant,
        val dayOnly: Boolean = false,
    )

    data class Time(
        val start: Instant,
        val dayOnly: Boolean = false,
    )

    /**
     * `work` is sorted by start; both untimed lists keep the input order.
     */
    data class Catalog(
        val work: List<Entry>,
        val workUntimed: List<HappierClient.Automation>,
        val assistantUntimed: List<HappierClient.Automation>,
    )
}
