package com.zenmerex.app.core.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonElement

/**
 * Offer buttons, read from the room rows.
 *
 * One source only: an event row `data:{type:EVENT, buttons:[…]}`. Disambiguation
 * targets the agent reply by the button's `target.text` fragment; without one, the
 * reply sharing the question's turn.
 *
 * A reminder button's id is its [MessageButton.Reminder.localId] with `-t<now>`
 * appended ([putLocalId]), while [state] still reads it by prefix.
 */
object MessageButtons {
    /** The event `data.type` that carries a button suggestion. */
    const val EVENT = "zenmerex-message-buttons"

    private val GONE = setOf("cancelled", "canceled", "delivered", "sent", "failed")

    data class Candidate(val rowId: String, val seq: Long, val text: String)

    fun isButtons(body: JsonElement?): Boolean =
        body.get("content").get("type").str == "event" &&
            body.get("content").get("data").get("type").str == EVENT

    fun parse(data: JsonElement?): List<MessageButton> {
        val items = data.get("buttons").arr ?: return emptyList()
        // Unknown kinds are dropped. So are reminders missing at, text or localId. A blank label
        // becomes null.
        return items.mapNotNull { b ->
            when (b.get("kind").str) {
                "speak" -> MessageButton.Speak
                "reminder" -> MessageButton.Reminder(
                    at = b.get("at").long ?: return@mapNotNull null,
                    text = b.get("text").str ?: return@mapNotNull null,
                    localId = b.get("localId").str ?: return@mapNotNull null,
                    scheduled = b.get("scheduled").bool == true,
                    label = b.get("label").str?.takeIf(String::isNotBlank),
                )
                else -> null
            }
        }
    }

    private fun norm(s: String) = s.lowercase().replace(Regex("\\s+"), " ").trim()

    /**
     * Resolve each button-offer event to the agent reply it belongs to, via the
     * button's `target.text` fragment (see class doc for the positional fallback).
     */
    fun collect(
        rows: Collection<RawMessage>,
        agentTexts: List<Candidate>,
        userSeqs: List<Long>,
    ): Map<String, List<MessageButton>> {
        val texts = agentTexts.sortedBy { it.seq }
        val users = userSeqs.sorted()
        val out = linkedMapOf<String, List<MessageButton>>()
        for (r in rows.sortedBy { it.seq }) {
            if (!isButtons(r.body)) continue
            val data = r.body.get("content").get("data")
            // An event with no usable button is skipped and does not clear buttons already
            // collected.
            val buttons = parse(data).takeIf { it.isNotEmpty() } ?: continue
            val frag = data.get("target").get("text").str?.let(::norm)?.ifEmpty { null }
            val owner = if (frag != null) {
                // Prefer the latest matching reply before the event. Otherwise take the earliest
                // match anywhere, which may be a later reply.
                texts.lastOrNull { it.seq < r.seq && norm(it.text).contains(frag) }
                    ?: texts.firstOrNull { norm(it.text).contains(frag) }
            } else {
                // The turn is bounded by the user messages around the event. With users at 10 and
                // 20 and the event at 15, look first in 11..14, then in 16..19.
                val start = users.lastOrNull { it < r.seq } ?: Long.MIN_VALUE
                val end = users.firstOrNull { it > r.seq } ?: Long.MAX_VALUE
                texts.lastOrNull { it.seq in (start + 1)..<r.seq }
                    ?: texts.firstOrNull { it.seq > r.seq && it.seq < end }
            }
            // Rows are taken in seq order, so a later event for the same reply replaces the
            // earlier buttons. Events with no owner are dropped.
            out[owner?.rowId ?: continue] = buttons
        }
        return out
    }

    /** Compute each reminder button's state from the user's PENDING items and the clock. */
    fun state(b: MessageButton.Reminder, pending: Collection<ScheduledItem>, now: Long): ReminderState = when {
        // Every tap's id starts with the button's localId, so any tap still live marks it Put.
        // Items in a GONE status are ignored, so a cancelled reminder falls back to Past or
        // Offered and can be offered again.
        pending.any { it.localId.startsWith(b.localId) && it.status !in GONE } -> ReminderState.Put
        // A reminder whose time equals the clock already counts as Past.
        b.at <= now                                                            -> ReminderState.Past
        else                                                                   -> ReminderState.Offered
    }

    /**
     * The local id a freshly-tapped button should be put with. Unique per tap;
     * [state] reads it back by prefix.
     */
    fun putLocalId(b: MessageButton.Reminder, now: Long): String = "${b.localId}-t$now"

    /**
     * Strip a leading run of symbols (such as emoji), non-spacing marks, format
     * characters, spaces and zero-width joiners from a label. If nothing but blanks
     * would remain, the label is kept as is.
     */
    fun withoutLeadingMark(label: String): String {
        var i = 0
        while (i < label.length) {
            val cp = label.codePointAt(i)
            when (Character.getType(cp).toByte()) {
                Character.OTHER_SYMBOL,
                Character.NON_SPACING_MARK,
                Character.FORMAT,
                Character.SPACE_SEPARATOR,
                    -> i += Character.charCount(cp)
                else -> if (cp == 0x200D) i += Character.charCount(cp) else break
            }
        }
        // A label made only of marks stays whole rather than becoming empty.
        return label.substring(i).ifBlank { label }
    }

    /** The stored label, or a fallback computed from `at` in [zone]. */
    fun label(
        b: MessageButton.Reminder,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        b.label?.let { return withoutLeadingMark(it) }
        val at = Instant.ofEpochMilli(b.at).atZone(zone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // The hour is not padded, so 9:05 rather than 09:05.
        val time = "%d:%02d".format(at.hour, at.minute)
        // Past days and days seven or more ahead use the "d MMM" date form.
        val days = ChronoUnit.DAYS.between(today, at.toLocalDate())
        val ru = Locale.forLanguageTag("ru")
        return when (days) {
            0L   -> "Сегодня, $time"
            1L   -> "Завтра, $time"
            in 2..6 -> "${at.dayOfWeek.getDisplayName(TextStyle.SHORT, ru).replaceFirstChar { it.uppercase() }}, $time"
            else -> "${at.format(DateTimeFormatter.ofPattern("d MMM", ru))}, $time"
        }
    }

    /** Whether a button is still on offer, already acted on, or too stale to offer. */
    enum class ReminderState { Offered, Put, Past }
}
