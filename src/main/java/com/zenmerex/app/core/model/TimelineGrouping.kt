/*
 * Computes, per timeline entry, whether it visually joins its neighbours and which day section it
 * opens, and formats day headers. The function of walks entries in list order, carrying the last
 * shown date and current section start across iterations, so results depend on input order.
 * Joining is decided pairwise by ofTogether; dayLabel renders a section's date relative to now.
 */
package com.zenmerex.app.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object TimelineGrouping {

    data class Look(
        val top: Boolean,
        val bottom: Boolean,
        val day: Long?,
        val section: Long?,
    )

    data class Entry(
        val at: Long?,
        val author: String?,
        val boundaryBefore: Boolean = false,
    )

    const val GROUP_MS: Long = 5 * 60 * 1000L

    fun of(entries: List<Entry>, zone: ZoneId = ZoneId.systemDefault()): List<Look> {
        var shown: LocalDate? = null
        var section: Long? = null

        return entries.mapIndexed { i, entry ->
            val date = entry.at?.let { ofDay(zone, it) }
            // A date opens a section only when strictly later than the last one shown; repeated or
            // earlier dates, and null timestamps, yield null.
            val day = date?.takeIf {
                val last = shown
                last == null || it > last
            }?.also {
                shown = it
                section = it.atStartOfDay(zone).toInstant().toEpochMilli()
            }
            val opensSection = day != null
            // An entry that opens a section never joins upward.
            val top = if (opensSection) false else ofTogether(zone, entries.getOrNull(i - 1), entry)
            val bottom = ofTogether(zone, entry, entries.getOrNull(i + 1))

            // day is the section start only on the opening entry; section repeats the latest
            // opened start for later entries and stays null before the first dated entry.
            Look(top, bottom, day?.let { section }, section)
        }
    }

    fun dayLabel(at: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val d = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Compares calendar dates in zone, then falls back to day and month, adding the year only
        // outside the current year.
        return when {
            d == today -> "Сегодня"
            d == today.minusDays(1) -> "Вчера"
            d.year == today.year -> month.format(d)
            else -> year.format(d)
        }
    }

    private fun ofDay(zone: ZoneId, at: Long): LocalDate = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()

    // Two entries join when they share an author and a day, no boundary lies between them
    // and the second follows the first within GROUP_MS.
    private fun ofTogether(zone: ZoneId, a: Entry?, b: Entry?): Boolean {
        val ta = a?.at ?: return false
        val tb = b?.at ?: return false
        val sameHand = a.author != null && a.author == b.author
        val continuous = !b.boundaryBefore
        val sameDay = ofDay(zone, ta) == ofDay(zone, tb)
        // Out-of-order entries never join; for example, 300000 ms apart joins but 300001 ms does
        // not.
        val close = (tb - ta) in 0..GROUP_MS
        return sameHand && continuous && sameDay && close
    }

    private val locale = Locale.forLanguageTag("ru")
    private val month = DateTimeFormatter.ofPattern("d MMMM", locale)
    private val year = DateTimeFormatter.ofPattern("d MMMM yyyy", locale)
}
