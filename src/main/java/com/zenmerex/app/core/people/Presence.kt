/*
 * Works out when a person was last active from raw message rows and turns that time into Russian
 * status text. lastSeen picks the time. online, ago and line then classify and format it with the
 * shared two-minute window. ago gives a relative phrase, and line gives a clock time or date.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement

object Presence {

    /**
     * Rows are sorted newest first before trusted is applied, so the newest trusted row wins over
     * newer untrusted ones. A createdAt of zero or below gives null instead of an older row's
     * time.
     */
    fun lastSeen(
        rows: Collection<RawMessage>,
        personId: String,
        trusted: (RawMessage) -> Boolean = { true },
    ): Long? {
        return rows
            .filter { by(it) == personId }
            .sortedByDescending { it.createdAt }
            .firstOrNull(trusted)
            ?.createdAt
            ?.takeIf { it > 0 }
    }

    // Read events and reactions carry the author in content.data.by, other messages in meta.
    private fun by(r: RawMessage): String? {
        val b: JsonElement = r.body ?: return null
        if (People.isReadEvent(b) || Reactions.isReaction(b)) {
            return b["content"]["data"]["by"].getStr()
        }
        return b["meta"]["homeagentPeopleV1"]["from"].getStr()
    }

    const val ONLINE_MS = 2L * 60_000

    /**
     * seenAt up to one minute after now also counts as online. With now = 1_000_000, seenAt
     * 900_000 (100 s ago) and 1_050_000 (50 s ahead) are both online.
     */
    fun online(seenAt: Long?, now: Long): Boolean =
        seenAt != null && now - seenAt in -60_000..ONLINE_MS

    private val ru = Locale.forLanguageTag("ru")
    private val hm = DateTimeFormatter.ofPattern("HH:mm", ru)
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", ru)
    private val dmy = DateTimeFormatter.ofPattern("dd.MM.yy", ru)

    fun ago(
        seenAt: Long?,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        vague: Boolean = false,
    ): String? {
        if (seenAt == null || seenAt <= 0) return null
        if (online(seenAt, now)) return "в сети"
        // Minutes are rounded down and held at least 1, so 150_000 ms gives 2. A seenAt more than
        // a minute ahead makes the difference negative, and it also becomes 1.
        val min = ((now - seenAt) / 60_000).coerceAtLeast(1)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val day = Instant.ofEpochMilli(seenAt).atZone(zone).toLocalDate()
        return when {
            min < 60 -> "был(а) $min мин назад"
            // This is only reached at 60 minutes or more, and hours are rounded down, so 150
            // minutes shows 2 ч.
            day == today -> "был(а) ${min / 60} ч назад"
            day == today.minusDays(1) -> "был(а) вчера"
            // With vague set, anything older than yesterday gets a fixed phrase instead of a date.
            vague -> "был(а) давно"
            else -> "был(а) ${dayMonth.format(Instant.ofEpochMilli(seenAt).atZone(zone))}"
        }
    }

    fun line(
        seenAt: Long?,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String? {
        if (seenAt == null || seenAt <= 0) return null
        if (online(seenAt, now)) return "в сети"
        val at = Instant.ofEpochMilli(seenAt).atZone(zone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val day = at.toLocalDate()
        return when {
            day == today -> "был(а) в ${hm.format(at)}"
            day == today.minusDays(1) -> "был(а) вчера в ${hm.format(at)}"
            // Dates in the current year keep the time. Earlier years show only the numeric date.
            day.year == today.year -> "был(а) ${dayMonth.format(at)} в ${hm.format(at)}"
            else -> "был(а) ${dmy.format(at)}"
        }
    }
}
