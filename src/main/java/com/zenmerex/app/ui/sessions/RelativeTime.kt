package com.zenmerex.app.ui.sessions

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val dayMonth = DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))

/**
 * How long ago [at] was, short: «сейчас», «5 мин», «3 ч», «2 дн», then the date («12 мая»).
 * Empty for a missing time (zero or less). A time ahead of [now] counts as «сейчас».
 */
fun relativeTime(at: Long, now: Long = System.currentTimeMillis()): String {
    if (at <= 0) return ""
    val min = (now - at) / 60_000
    return when {
        min < 1 -> "сейчас"
        min < 60 -> "$min мин"
        min < 24 * 60 -> "${min / 60} ч"
        min < 7 * 24 * 60 -> "${min / (24 * 60)} дн"
        else -> dayMonth.format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()))
    }
}
