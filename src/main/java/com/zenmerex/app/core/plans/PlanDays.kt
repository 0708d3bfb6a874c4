package com.zenmerex.app.core.plans

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * The plans that land on one calendar day. A recurring plan surfaces through
 * its occurrences, and its completion is tracked per occurrence date
 * ([PlanItem.doneDates]); any other plan uses its own done flag.
 */
object PlanDays {

    data class Slot(
        val item: PlanItem,
        val occurrence: PlanOccurrence,
        val done: Boolean,
        /** Lane + lane count from [lanes]; whole-day entries stay 0 of 1. */
        val lane: Int = 0,
        val lanes: Int = 1,
    ) {
        val timed: Boolean get() = !occurrence.dayOnly
    }

    fun on(
        items: Collection<PlanItem>,
        day: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Slot> {
        val from = day.atStartOfDay(zone).toInstant()
        // Ending 1 ms before the next midnight keeps the next day's midnight entries out of this
        // day.
        val to = day.plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1)
        val slots = items.asSequence()
            .filter { !it.archived && !Notes.isOfNotes(it) }
            .flatMap { item ->
                PlanTime.occurrences(item, from, to, zone)
                    .filter { it.day == day }
                    .map { o ->
                        Slot(
                            item = item,
                            occurrence = o,
                            done = if (item.repeat != null) item.doneDates.contains(o.day.toString())
                            else item.done,
                        )
                    }
            }
            .toList()
        val (allDay, timed) = slots.partition { it.occurrence.dayOnly }
        // Whole-day entries come first by title; lanes needs timed entries in start order.
        return allDay.sortedBy { it.item.title } + lanes(timed.sortedBy { it.occurrence.start })
    }

    /**
     * The least span, in minutes, a timed entry covers when laying out lanes.
     */
    const val MIN_MINUTES = 30

    /** The span an entry covers; a missing or too short end is stretched to [MIN_MINUTES]. */
    fun span(o: PlanOccurrence): Pair<Instant, Instant> {
        // A missing end, or one not after start, defaults to 30 minutes; e.g. 9:00–9:10 still
        // spans 9:00–9:30 via the next line.
        val end = o.end?.takeIf { it.isAfter(o.start) } ?: o.start.plusSeconds(1800)
        return o.start to maxOf(end, o.start.plusSeconds(MIN_MINUTES * 60L))
    }

    /**
     * Assigns columns to overlapping entries: each overlap CLUSTER shares one
     * width, its entries spreading into columns (first-fit) only while they
     * overlap. Clusters that never touch get a single lane.
     */
    fun lanes(sorted: List<Slot>): List<Slot> {
        val out = ArrayList<Slot>()
        var cluster = ArrayList<Slot>()
        var clusterEnd = Instant.MIN
        val laneEnds = ArrayList<Instant>()
        fun flush() {
            // Lane count is the highest lane used plus one.
            val n = (cluster.maxOfOrNull { it.lane } ?: -1) + 1
            cluster.forEach { out += it.copy(lanes = maxOf(1, n)) }
            cluster = ArrayList(); laneEnds.clear()
        }
        for (s in sorted) {
            val (start, end) = span(s.occurrence)
            // An entry starting exactly when the cluster ends opens a new cluster, so back-to-back
            // entries keep full width.
            if (cluster.isNotEmpty() && !start.isBefore(clusterEnd)) flush()
            // First-fit: reuse the lowest lane whose last entry ended by this start, otherwise
            // open a new lane.
            val lane = laneEnds.indexOfFirst { !start.isBefore(it) }.let { idx ->
                if (idx < 0) { laneEnds += end; laneEnds.size - 1 } else { laneEnds[idx] = end; idx }
            }
            cluster += s.copy(lane = lane)
            // The first entry replaces the Instant.MIN seed.
            clusterEnd = if (cluster.size == 1) end else maxOf(clusterEnd, end)
        }
        if (cluster.isNotEmpty()) flush()
        return out
    }

    /** The Monday of the week holding [day] — weeks run Mon–Sun in this app. */
    fun weekOf(day: LocalDate): LocalDate =
        day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
}
