package com.zenmerex.app.core.assistants

import java.time.Instant
import java.time.ZoneId

/** Тихий режим на ночь: с [FROM] до [TO] часов. */
object QuietNight {

    /** Границы ночи в часах: с 23 до 8. */
    const val FROM: Int = 23
    const val TO: Int = 8

    /** Подпись ночного режима. */
    const val TITLE: String = "Ночью, 23:00–08:00"

    /** Ночь сейчас: час не раньше 23 или раньше 8. */
    fun covers(now: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val hour = Instant.ofEpochMilli(now).atZone(zone).hour
        // The window wraps past midnight, so the two bounds are joined with "or", not "and".
        return hour >= FROM || hour < TO
    }

    /** Ближайшие 7:00 строго после [now]. */
    fun morning(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        val here = Instant.ofEpochMilli(now).atZone(zone)
        val sevenToday = here.toLocalDate().atTime(7, 0).atZone(zone)
        // At exactly 7:00 this returns 7:00 the next day.
        return if (sevenToday.isAfter(here)) sevenToday.toInstant().toEpochMilli()
        else sevenToday.plusDays(1).toInstant().toEpochMilli()
    }

    /** Подпись срока: «Пока не включу» без срока, «До H:MM» до срока,
     * «Ночью» после него в ночном режиме, иначе null. */
    fun label(until: Long, night: Boolean, now: Long, zone: ZoneId = ZoneId.systemDefault()): String? =
        when {
            // Long.MAX_VALUE marks a deadline with no end.
            until == Long.MAX_VALUE -> "Пока не включу"
            until > now -> {
                val at = Instant.ofEpochMilli(until).atZone(zone)
                "До ${at.hour}:${at.minute.toString().padStart(2, '0')}"
            }
            night -> "Ночью"
            else -> null
        }

    /** Ближайшая граница ночи (23:00 или 08:00) строго после [now]. */
    fun next(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        val here = Instant.ofEpochMilli(now).atZone(zone)
        // Example: at 22:00 the candidates are 23:00 today and 08:00 tomorrow; the earlier one,
        // 23:00, wins.
        return listOf(FROM, TO).minOf { hour ->
            val at = here.toLocalDate().atTime(hour, 0).atZone(zone)
            if (at.isAfter(here)) at.toInstant().toEpochMilli()
            else at.plusDays(1).toInstant().toEpochMilli()
        }
    }
}
