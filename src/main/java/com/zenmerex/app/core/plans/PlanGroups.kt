package com.zenmerex.app.core.plans

import java.time.Instant
import java.time.ZoneId

/**
 * Группировка списка по близости ближайшего вхождения: сегодня / завтра /
 * на неделе / позже / прошло / сделано. Внутри группы — по времени;
 * задача без будущих вхождений идёт в «Сегодня» с пометкой overdue.
 * Повтор в «Сделано» не попадает — его ближайшее неотмеченное вхождение
 * ещё впереди.
 */
object PlanGroups {

    enum class Group(val title: String) {
        Today("Сегодня"), Tomorrow("Завтра"), Week("На неделе"),
        Later("Позже"), Past("Прошло"), Done("Сделано"),
    }

    data class Entry(val item: PlanItem, val next: PlanOccurrence?, val overdue: Boolean = false)

    /** Группы в порядке отображения, пустые пропадают. Архивные, заметки и
     *  незапланированные (их вернёт [undated]) сюда не попадают. */
    fun of(
        items: Collection<PlanItem>, now: Instant, zone: ZoneId = ZoneId.systemDefault(),
    ): List<Pair<Group, List<Entry>>> {
        val today = now.atZone(zone).toLocalDate()
        val out = Group.entries.associateWith { mutableListOf<Entry>() }
        for (item in items) {
            if (item.archived || Notes.isOfNotes(item)) continue
            if (item.type == PlanType.Task && item.done && item.repeat == null) {
                out.getValue(Group.Done).add(Entry(item, null))
                continue
            }
            // Items without a parseable `at` are left to undated.
            PlanWhen.parse(item.at) ?: continue
            // Для повтора — первое вхождение не раньше сегодня, ещё не отмеченное «сделал».
            val next = if (item.type == PlanType.Task && item.repeat != null) {
                // Window reaches 15 hours back and 400 days ahead, so a yearly repeat still finds
                // its next date; days before today and days listed in doneDates are skipped.
                PlanTime
                    .occurrences(item, now.minusSeconds(15 * 3600), now.plusSeconds(400 * 86400), zone)
                    .firstOrNull { it.day.toString() !in item.doneDates && !it.day.isBefore(today) }
            } else {
                PlanTime.next(item, now, zone)
            }
            if (next == null) {
                // No upcoming occurrence: take the latest one up to now, which may be null. A task
                // stays in Today flagged overdue, anything else goes to Past.
                val past = PlanTime.occurrences(item, Instant.EPOCH, now, zone).lastOrNull()
                if (item.type == PlanType.Task) out.getValue(Group.Today).add(Entry(item, next = past, overdue = true))
                else out.getValue(Group.Past).add(Entry(item, next = past))
            } else {
                out.getValue(groupOf(next.day, today)).add(Entry(item, next = next))
            }
        }
        /**
         * Overdue entries come first, then by start; a null start sorts before any instant.
         */
        return Group.entries.mapNotNull { g ->
            out.getValue(g).takeIf { it.isNotEmpty() }?.let { g to when (g) {
                Group.Done -> it.sortedByDescending { e -> e.item.doneAt ?: e.item.updatedAt }
                Group.Past -> it.sortedByDescending { e -> e.next?.start }
                else -> it.sortedWith(compareBy({ e -> !e.overdue }, { e -> e.next?.start }))
            } }
        }
    }

    /** Без `at`, кроме сделанных задач: свежие сверху. */
    fun undated(items: Collection<PlanItem>): List<PlanItem> = items
        .filter { !it.archived && !Notes.isOfNotes(it) && PlanWhen.parse(it.at) == null && !(it.type == PlanType.Task && it.done) }
        .sortedByDescending { it.createdAt }

    /**
     * Any day up to today, including earlier ones, counts as Today. For a Monday: Tuesday is
     * Tomorrow, up to next Monday is Week, after that Later.
     */
    private fun groupOf(day: java.time.LocalDate, today: java.time.LocalDate) = when {
        !day.isAfter(today) -> Group.Today
        day == today.plusDays(1) -> Group.Tomorrow
        !day.isAfter(today.plusDays(7)) -> Group.Week
        else -> Group.Later
    }
}
