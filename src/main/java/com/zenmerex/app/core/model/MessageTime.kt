/*
 * Turns epoch-millisecond moments and ISO date strings into short Russian labels for message
 * times, day headers and scheduled times, and builds a list of quick-pick scheduling moments. Each
 * public function converts both the target moment and "now" into the same zone before comparing
 * calendar dates, so the label depends on the zone passed in. The shared formatters are immutable
 * and are reused across calls.
 */
package com.zenmerex.app.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object MessageTime {
    /**
     * The Russian locale gives abbreviated Russian month names, and HH means hours run from 00 to
     * 23.
     */
    private val ru = Locale("ru")
    private val time = DateTimeFormatter.ofPattern("HH:mm", ru)
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", ru)
    private val dayMonthYear = DateTimeFormatter.ofPattern("d MMM yyyy", ru)

    /**
     * Builds a message timestamp: just HH:mm for today, "вчера, HH:mm" for the previous calendar
     * day, and otherwise a date plus the time. The year appears only when the date's year differs
     * from the current one, so future dates also fall into the date branches.
     */
    fun label(
        atMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val at = Instant.ofEpochMilli(atMs).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val day = at.toLocalDate()
        val hm = time.format(at)
        return when {
            day == today -> hm
            day == today.minusDays(1) -> "вчера, $hm"
            day.year == today.year -> "${dayMonth.format(at)}, $hm"
            else -> "${dayMonthYear.format(at)}, $hm"
        }
    }

    /** Подпись дня: «сегодня», «завтра», иначе дата. */
    fun dayLabel(
        atMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val at = Instant.ofEpochMilli(atMs).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val day = at.toLocalDate()
        return when {
            day == today -> "сегодня"
            day == today.plusDays(1) -> "завтра"
            else -> date(day, today)
        }
    }

    /** Дата в виде «d MMM» / «d MMM yyyy». */
    fun date(day: LocalDate, today: LocalDate): String =
        if (day.year == today.year) dayMonth.format(day) else dayMonthYear.format(day)

    /**
     * Parses the first ten characters as yyyy-MM-dd, so a full timestamp such as 2024-05-01T10:00Z
     * is cut down to its date and its offset is ignored. If parsing fails, the input string is
     * returned unchanged.
     */
    fun date(
        iso: String,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = runCatching {
        val day = LocalDate.parse(iso.take(10))
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        date(day, today)
    }.getOrDefault(iso)

    /** Пресеты времени; значение — момент в epoch ms. */
    fun presets(
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Pair<String, Long>> {
        val minute = 60_000L
        // This is 9:00 local time on the next calendar day in the given zone, whatever the current
        // hour is.
        val tomorrowNine = Instant.ofEpochMilli(nowMs)
            .atZone(zone).toLocalDate().plusDays(1)
            .atTime(9, 0).atZone(zone).toInstant().toEpochMilli()
        return listOf(
            "Через 30 минут" to presetsInMinutes(nowMs, minute, 30L),
            "Через час" to presetsInMinutes(nowMs, minute, 60L),
            "Через 3 часа" to presetsInMinutes(nowMs, minute, 180L),
            "Завтра в 9:00" to tomorrowNine,
        )
    }

    /** Подпись времени: «сегодня в 10:30», «завтра в 09:00». */
    fun scheduleLabel(
        atMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val at = Instant.ofEpochMilli(atMs).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val day = at.toLocalDate()
        val hm = time.format(at)
        return when {
            day == today -> "сегодня в $hm"
            day == today.plusDays(1) -> "завтра в $hm"
            day.year == today.year -> "${dayMonth.format(at)} в $hm"
            else -> "${dayMonthYear.format(at)} в $hm"
        }
    }

    /**
     * Rounds nowMs down to a whole minute and then adds m minutes. For example, nowMs 125_000 with
     * m 30 gives (2 + 30) × 60_000 = 1_920_000.
     */
    private fun presetsInMinutes(nowMs: Long, minute: Long, m: Long) = (nowMs / minute + m) * minute
}
