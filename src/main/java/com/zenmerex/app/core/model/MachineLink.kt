package com.zenmerex.app.core.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Состояние связи компьютера с сервером и его описание для интерфейса.
 */
object MachineLink {

    /** Сколько машина должна быть неактивной, прежде чем считаться без связи. */
    const val QUIET_MS = 300_000L

    /** Время последней активности неактивной и не отозванной машины, если оно было
     *  не позже чем [QUIET_MS] назад; иначе null. */
    fun offlineSince(m: MachineInfo?, now: Long = System.currentTimeMillis()): Long? =
        m?.takeIf {
            // A zero or negative activeAt yields null. With activeAt 1_000_000, now 1_300_000
            // returns 1_000_000, while now 1_299_999 returns null.
            !it.active && !it.revoked && it.activeAt > 0L && now - it.activeAt >= QUIET_MS
        }?.activeAt

    /**
     * Мгновение в коротком виде: «14:12» сегодня, «14:12 вчера» вчера,
     * «6 июля, 14:20» раньше.
     */
    fun moment(ts: Long, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        val at = Instant.ofEpochMilli(ts).atZone(zone)
        val day = at.toLocalDate()
        // Both instants use the same zone, so the day comparison cannot drift across a zone
        // boundary.
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val time = DateTimeFormatter.ofPattern("HH:mm").format(at)
        return when (day) {
            today -> time
            // A timestamp from tomorrow or later gets the full date form.
            today.minusDays(1) -> "$time вчера"
            else -> "${day.dayOfMonth} ${MONTHS[day.monthValue - 1]}, $time"
        }
    }

    /** Подпись о потере связи по [offlineSince] и [moment]; null, если связь есть. */
    fun note(m: MachineInfo?, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String? =
        offlineSince(m, now)?.let { "без связи с ${moment(it, now, zone)}" }

    // Родительный падеж: это «с Х месяца».
    private val MONTHS = listOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря")
}
