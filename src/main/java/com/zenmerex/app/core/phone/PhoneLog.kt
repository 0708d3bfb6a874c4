package com.zenmerex.app.core.phone

import com.zenmerex.app.core.crypto.HJson
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// Log of phone actions: one entry per id, each with its timestamped lines.
object PhoneLog {
    const val MAX_ENTRIES = 20
    const val MAX_LINES = 40

    // Appends a line (text capped at 400 chars) to the entry with this id, or
    // starts a new entry. An entry over MAX_LINES keeps its first line plus the
    // most recent rest. The log stays sorted newest first, capped at MAX_ENTRIES.
    fun add(
        log: List<Entry>,
        id: String,
        title: String,
        at: Long,
        text: String,
    ): List<Entry> {
        val line = Line(at, text.take(400))
        val old = log.firstOrNull { it.id == id }
        val entry = if (old == null) {
            Entry(id, at, title, listOf(line))
        } else {
            val lines = old.lines + line
            old.copy(
                lines = if (lines.size <= MAX_LINES) lines
                else lines.take(1) + lines.takeLast(MAX_LINES - 1)
            )
        }
        // The entry keeps its first timestamp when lines are added, so sorting is by when an entry
        // started, not its latest line. Filtering out the old entry keeps each id at most once. A
        // new entry older than twenty others is dropped at once.
        return (listOf(entry) + log.filter { it.id != id })
            .sortedByDescending { it.at }
            .take(MAX_ENTRIES)
    }

    // Renders the header lines followed by every entry and its lines.
    fun text(
        log: List<Entry>,
        header: List<String>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = buildString {
        for (h in header) append(h).append('\n')
        for (e in log) {
            // A blank line separates each entry from the one before.
            append('\n')
            append("${Instant.ofEpochMilli(e.at).atZone(zone).format(day)} ${e.title} (${e.id})").append('\n')
            for (l in e.lines) {
                append("  ${Instant.ofEpochMilli(l.at).atZone(zone).format(time)} ${l.text}").append('\n')
            }
        }
    }

    /**
     * Line text is stored under "t", which decode must read back under the same key.
     */
    fun encode(log: List<Entry>): String =
        JsonArray(
            log.map { e ->
                JsonObject(
                    mapOf(
                        "id" to JsonPrimitive(e.id),
                        "at" to JsonPrimitive(e.at),
                        "title" to JsonPrimitive(e.title),
                        "lines" to JsonArray(
                            e.lines.map { l ->
                                JsonObject(mapOf("at" to JsonPrimitive(l.at), "t" to JsonPrimitive(l.text)))
                            }
                        ),
                    )
                )
            }
        ).toString()

    // Any malformed input yields an empty log.
    fun decode(s: String?): List<Entry> =
        if (s == null) emptyList()
        else runCatching {
            // A missing key throws on `!!` and runCatching turns it into an empty log, so one bad
            // entry discards every entry.
            HJson.parseToJsonElement(s).jsonArray.map { el ->
                val o = el.jsonObject
                Entry(
                    id = o["id"]!!.jsonPrimitive.content,
                    at = o["at"]!!.jsonPrimitive.long,
                    title = o["title"]!!.jsonPrimitive.content,
                    lines = o["lines"]!!.jsonArray.map { l ->
                        val lo = l.jsonObject
                        Line(lo["at"]!!.jsonPrimitive.long, lo["t"]!!.jsonPrimitive.content)
                    },
                )
            }
        }.getOrElse { emptyList() }

    data class Entry(val id: String, val at: Long, val title: String, val lines: List<Line>)

    data class Line(val at: Long, val text: String)

    /**
     * The entry heading shows day and month but no year.
     */
    private val day = DateTimeFormatter.ofPattern("dd.MM HH:mm:ss")
    private val time = DateTimeFormatter.ofPattern("HH:mm:ss")
}
