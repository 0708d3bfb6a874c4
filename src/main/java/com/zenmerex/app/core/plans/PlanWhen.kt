package com.zenmerex.app.core.plans

import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Момент исполнения плана: или только дата, или дата+время с офсетом.
 *
 * Хранится в ISO-8601: дата без времени как LocalDate, иначе как дата-время с офсетом.
 */
data class PlanWhen(
    val date: LocalDate,
    val time: LocalTime?,
    val offset: ZoneOffset?,
) {
    companion object {
        fun parse(s: String?): PlanWhen? {
            // Null, blank or unparseable input all give null, never an exception.
            if (s.isNullOrBlank()) return null
            return runCatching { PlanWhen(LocalDate.parse(s), null, null) }.getOrNull()
                ?: runCatching {
                    // Both parsers reject each other's format, so a local date-time without an
                    // offset fails both and yields null.
                    val odt = OffsetDateTime.parse(s)
                    PlanWhen(odt.toLocalDate(), odt.toLocalTime(), odt.offset)
                }.getOrNull()
        }

        fun write(date: LocalDate, time: LocalTime?, zone: ZoneId): String {
            if (time == null) return date.toString() // LocalDate ISO
            // The zone's offset on that date is fixed into the string, so daylight-saving rules
            // are applied now, not when read.
            return date.atTime(time).atZone(zone).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }
}
