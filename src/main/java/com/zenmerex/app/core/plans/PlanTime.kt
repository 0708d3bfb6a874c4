package com.zenmerex.app.core.plans

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Всё про время пункта: его вхождения в окно, ближайшее вхождение
 * и человеческие подписи («сегодня», «по пн, ср», «09:00–11:20»).
 */
object PlanTime {
    private val RU = Locale.forLanguageTag("ru")
    /**
     * Index 0 is blank so a DayOfWeek value (1 = Monday … 7 = Sunday) indexes directly; 0 or
     * anything above 7 throws.
     */
    private val WEEKDAYS = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

    /** Час, на который ставится пункт «на весь день». */
    const val DAY_ONLY_HOUR = 9

    /** Часовой пояс пункта: его tz, если он разбирается, иначе смещение из at,
     *  иначе пояс человека. */
    private fun zoneOf(item: PlanItem, w: PlanWhen, person: ZoneId): ZoneId =
        item.tz?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: w.offset ?: person

    /**
     * Все вхождения пункта, начало которых попадает в окно [from, to].
     * Разовый — ноль или одно. Повторяющийся — по правилу (каждый день /
     * по дням недели / N-го числа).
     *
     * [person] — пояс человека; берётся, когда у пункта нет своего.
     */
    fun occurrences(
        item: PlanItem,
        from: Instant,
        to: Instant,
        person: ZoneId = ZoneId.systemDefault(),
    ): List<PlanOccurrence> {
        val w = PlanWhen.parse(item.at) ?: return emptyList()
        val zone = zoneOf(item, w, person)
        val dayOnly = w.time == null
        // Day-only items are still placed at 09:00 local time, so they get a real start instant to
        // filter and sort by.
        val time = w.time ?: LocalTime.of(9, 0)
        val endW = PlanWhen.parse(item.end)
        val endTime = endW?.time
        // длительность считается между мгновениями, а не по местным часам
        val duration = if (dayOnly || endW == null || endTime == null) null else Duration.between(
            w.date.atTime(time).atZone(zone).toInstant(),
            endW.date.atTime(endTime).atZone(endW.offset ?: zone).toInstant()
        )

        val r = item.repeat
        if (r == null) {
            val o = occurrenceOf(time, zone, duration, dayOnly, w.date)
            return listOf(o).filter { !it.start.isBefore(from) && !it.start.isAfter(to) }
        }

        // дни недели нужны только для «каждую неделю», число месяца — только
        // для «каждый месяц»
        val weekdays = if (r.every == "week") r.days.ifEmpty { listOf(w.date.dayOfWeek.value) } else emptyList()
        val monthDay = if (r.every == "month") (r.day ?: w.date.dayOfMonth) else 0

        val out = ArrayList<PlanOccurrence>()
        // Dates are walked one day beyond each edge of the window in the item's zone, and the
        // instant check below trims the extras. Walking never starts before the item's own date.
        var d = maxOf(w.date, from.atZone(zone).toLocalDate().minusDays(1))
        val last = to.atZone(zone).toLocalDate().plusDays(1)
        var guard = 0
        // The guard stops after 800 days, and anything past that is silently dropped. The window
        // of about 400 days used by next() stays well inside it.
        while (!d.isAfter(last) && guard++ < 800) {
            val hit = when (r.every) {
                "day" -> true
                "week" -> d.dayOfWeek.value in weekdays
                else -> d.dayOfMonth == minOf(monthDay, YearMonth.from(d).lengthOfMonth())
            }
            if (hit) {
                val o = occurrenceOf(time, zone, duration, dayOnly, d)
                if (!o.start.isBefore(from) && !o.start.isAfter(to)) out += o
            }
            d = d.plusDays(1)
        }
        return out
    }

    /** Первое вхождение, которое ещё не закончилось к [now]; пункт на весь
     *  день считается идущим до конца своего дня. */
    fun next(
        item: PlanItem,
        now: Instant,
        person: ZoneId = ZoneId.systemDefault(),
    ): PlanOccurrence? {
        // окно: 15 часов назад — 400 дней вперёд
        val horizon = now.minus(Duration.ofHours(15))
        val lookAhead = now.plus(Duration.ofDays(400))
        // The 15-hour lookback covers a day-only item at 09:00 when now is 23:59 the same day, 14
        // h 59 m later. A timed occurrence that started more than 15 hours ago is never returned,
        // even if it is still running.
        return occurrences(item, horizon, lookAhead, person).firstOrNull {
            // "Today" here is taken in the person's zone, not the item's.
            if (it.dayOnly) !it.day.isBefore(now.atZone(person).toLocalDate())
            else (it.end ?: it.start) >= now
        }
    }

    fun repeatWords(r: PlanRepeat, start: LocalDate?, title: Boolean = false): String = when (r.every) {
        "day" -> if (title) "Каждый день" else "каждый день"
        "week" -> {
            // A weekly rule without days falls back to the start date's weekday, as occurrences()
            // does.
            val days = r.days.ifEmpty { listOfNotNull(start?.dayOfWeek?.value) }
            (if (title) "По " else "по ") + days.sorted().joinToString(", ") { WEEKDAYS[it] }
        }
        else -> (if (title) "Каждое" else "каждое") + " ${r.day ?: start?.dayOfMonth ?: "…"}-е число"
    }

    /** Часы пункта: «09:00», «09:00–11:20». null — если у пункта нет часа. */
    fun span(item: PlanItem): String? {
        val w = PlanWhen.parse(item.at)?.time ?: return null
        val e = PlanWhen.parse(item.end)?.time
        val f = DateTimeFormatter.ofPattern("HH:mm")
        return if (e != null) "${w.format(f)}–${e.format(f)}" else w.format(f)
    }

    /** Подпись времени пункта: правило повтора или день, плюс часы. */
    fun words(item: PlanItem, today: LocalDate = LocalDate.now()): String? {
        val w = PlanWhen.parse(item.at) ?: return null
        val span = span(item)
        item.repeat?.let {
            return repeatWords(it, w.date) + (span?.let { s -> " в $s" } ?: "")
        }
        return dayWords(w.date, today) + (span?.let { ", $it" } ?: "")
    }

    /** «сегодня» / «завтра» / «вчера» / дата. */
    fun dayWords(day: LocalDate, today: LocalDate = LocalDate.now()): String = when (day) {
        today -> "сегодня"
        today.plusDays(1) -> "завтра"
        today.minusDays(1) -> "вчера"
        else -> day.format(DateTimeFormatter.ofPattern(if (day.year == today.year) "EE, d MMM" else "d MMM yyyy", RU))
    }

    /** Имя дня недели по номеру (1=пн). */
    fun weekdayName(d: Int): String = WEEKDAYS[d]

    /** Когда пункт меняли — для подписи под карточкой. [at] — миллисекунды
     *  эпохи, [zone] — пояс, в котором показывать. */
    fun changedWords(at: Long, today: LocalDate = LocalDate.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        val z = Instant.ofEpochMilli(at).atZone(zone)
        val d = z.toLocalDate()
        // Hours and minutes are zero-padded, so 9:05 reads "09:05".
        val time = z.toLocalTime().let { "${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')}" }
        return when {
            d == today -> "сегодня $time"
            d == today.minusDays(1) -> "вчера $time"
            d.year == today.year -> "${d.format(DateTimeFormatter.ofPattern("d MMM", RU))} $time"
            else -> "${d.format(DateTimeFormatter.ofPattern("d MMM yyyy", RU))}, $time"
        }
    }

    /**
     * Кто последним правил пункт. null — если неизвестно или это
     * служебная запись (`app`/`import`).
     */
    fun editor(item: PlanItem): String? =
        (item.updatedBy ?: item.by).takeIf { it != "app" && it != "import" }

    /**
     * Кто завёл пункт. null — если неизвестно или это
     * служебная запись (`app`/`import`).
     */
    fun creator(item: PlanItem): String? =
        item.by.takeIf { it != "app" && it != "import" }

    private fun occurrenceOf(time: LocalTime, zone: ZoneId, duration: Duration?, dayOnly: Boolean, d: LocalDate) = run {
        val start = d.atTime(time).atZone(zone).toInstant()
        // A zero or negative duration gives no end, so next() falls back to the start.
        PlanOccurrence(start, duration?.takeIf { !it.isNegative && !it.isZero }?.let { start.plus(it) }, d, dayOnly)
    }
}
