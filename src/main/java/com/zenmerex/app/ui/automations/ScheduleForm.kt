package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient
import kotlin.text.Regex

/**
 * Человеческий конструктор ИЛИ сырой cron, который превращается в родной
 * [HappierClient.Schedule]. Простые формы распознаются туда-сюда без потерь.
 */
data class ScheduleForm(
    val repeat: Repeat = Repeat.Daily,
    val hour: Int = 9,
    val minute: Int = 0,
    val day: Int = 1,       // понедельник=1 … воскресенье=0 (cron)
    val everyHours: Int = 4,
    val cron: String = "0 9 * * *",
) {
    fun toSchedule(): HappierClient.Schedule = when (repeat) {
        Repeat.Daily -> HappierClient.Schedule.Cron("$minute $hour * * *")
        Repeat.Weekdays -> HappierClient.Schedule.Cron("$minute $hour * * 1-5")
        Repeat.Weekly -> HappierClient.Schedule.Cron("$minute $hour * * $day")
        // Hours to milliseconds, e.g. 4 hours gives 14,400,000.
        Repeat.Hours -> HappierClient.Schedule.Interval(everyHours * 3_600_000L)
        Repeat.Manual -> HappierClient.Schedule.Manual
        Repeat.Cron -> HappierClient.Schedule.Cron(cron.trim())
    }

    companion object {
        /** The hour steps the constructor offers for [Repeat.Hours]. */
        val HOURS = listOf(1, 2, 3, 4, 6, 8, 12)

        /**
         * Matches exactly the cron strings Daily, Weekdays and Weekly produce, so those
         * round-trip; weekday 7 is also accepted.
         */
        private val SIMPLE = Regex("^(\\d{1,2}) (\\d{1,2}) \\* \\* (\\*|1-5|[0-7])$")

        fun from(s: HappierClient.Schedule): ScheduleForm = when (s) {
            HappierClient.Schedule.Manual -> ScheduleForm(repeat = Repeat.Manual)
            is HappierClient.Schedule.Interval -> {
                // Truncated; used only when the interval is an exact number of hours.
                val h = (s.everyMs / 3_600_000L).toInt()
                // Только если это целые часы (в том числе не из списка [HOURS]);
                // любой другой интервал отдаём в Cron как «каждые N минут»
                // (`*/N * * * *`).
                if (s.everyMs % 3_600_000L == 0L && h > 0) ScheduleForm(repeat = Repeat.Hours, everyHours = h)
                else ScheduleForm(repeat = Repeat.Cron, cron = "*/${maxOf(1, (s.everyMs / 60_000L).toInt())} * * * *")
            }
            is HappierClient.Schedule.Cron -> {
                // Trimmed the same way the Cron repeat trims before saving.
                val m = SIMPLE.find(s.expr.trim())
                if (m != null) {
                    val (min, hour, dow) = m.destructured
                    // Keeps the original text so switching to raw cron shows it unchanged.
                    val base = ScheduleForm(hour = hour.toInt(), minute = min.toInt(), cron = s.expr)
                    // A weekday of 7 is folded to 0, both meaning Sunday in cron.
                    when (dow) {
                        "*" -> base.copy(repeat = Repeat.Daily)
                        "1-5" -> base.copy(repeat = Repeat.Weekdays)
                        else -> base.copy(repeat = Repeat.Weekly, day = dow.toInt() % 7)
                    }
                } else ScheduleForm(repeat = Repeat.Cron, cron = s.expr)
            }
        }
    }
}
