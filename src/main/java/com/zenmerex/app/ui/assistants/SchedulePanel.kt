package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Логика списка расписания — вне Compose. */
internal object SchedulePanel {
    /** Допуск, после которого запуск считается опоздавшим. */
    const val LATE_AFTER_MS = 300_000L

    /**
     * «опоздало на 7 мин» — если запуск состоялся позже положенного больше, чем на
     * порог. Иначе, или если запуска ещё не было, — `null`.
     */
    fun lateText(scheduledAt: Long, startedAt: Long?): String? {
        startedAt ?: return null
        // Example: starting 7 min late gives 420 000 ms, which is over 300 000, so the text is
        // "опоздало на 7 мин". Exactly 5 min late gives null. 130 min gives "2 ч 10 мин".
        val late = startedAt - scheduledAt
        if (late <= LATE_AFTER_MS) return null
        // Whole minutes, rounded down: 6 min 59 s shows as 6.
        val min = late / 60_000
        return "опоздало на " + if (min >= 60) "${min / 60} ч ${min % 60} мин" else "$min мин"
    }

    /**
     * Прошедшие прогоны: всё, кроме ещё ожидающих (`queued`/`claimed`) с временем
     * в будущем. Порядок входа сохраняется.
     */
    fun past(runs: List<HappierClient.AutomationRun>, now: Long): List<HappierClient.AutomationRun> =
        runs.filter { it.scheduledAt <= now || it.state !in setOf("queued", "claimed") }

    /** дата-время «22 мая, 08:00». */
    fun time(at: Long): String =
        SimpleDateFormat("d MMM, HH:mm", Locale.forLanguageTag("ru")).format(Date(at))

    /**
     * «Сегодня, 08:00» / «Вчера, 08:00» по календарному дню, иначе — дата и время.
     */
    fun runDay(at: Long, now: Long = System.currentTimeMillis()): String {
        val day = SimpleDateFormat("yyyyMMdd", Locale.forLanguageTag("ru"))
        val hm = SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(at))
        val d = day.format(Date(at))
        // The dates are compared as yyyyMMdd strings in the default time zone, so a future time
        // falls through to time(at).
        return when (d) {
            day.format(Date(now)) -> "Сегодня, $hm"
            day.format(Date(now - 86_400_000)) -> "Вчера, $hm"
            else -> time(at)
        }
    }
}
