/*
 * Keeps the ten newest sent reports as tab-separated label, time and title rows in one AppPrefs
 * draft, plus a random device id under another key.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.AppPrefs
import java.util.UUID

/**
 * Журнал отправленных отчётов.
 * Пишем только метку, заголовок и время. Текст отчёта и вложения в журнал не попадают.
 */
object SentReports {
    private const val KEY = "__sentReports"
    private const val DEVICE = "__reportDevice"

    data class Entry(val label: String, val title: String, val at: Long)

    fun read(prefs: AppPrefs): List<Entry> {
        val text = prefs.draft(KEY)
        return text.lineSequence().mapNotNull { row ->
            val parts = row.split('\t')
            if (parts.size < 3 || parts[0].isBlank()) return@mapNotNull null
            // An all-digit label gets a prefix when read, so a stored 42 is shown as №42.
            val label = parts[0].let { if (it.all(Char::isDigit)) "№$it" else it }
            Entry(label = label, title = parts[2], at = parts[1].toLongOrNull() ?: 0L)
        }.toList()
    }

    fun add(prefs: AppPrefs, e: Entry): List<Entry> {
        // The new entry goes first; with ten already stored, the oldest falls off.
        val out = (listOf(e) + read(prefs)).take(10)
        prefs.setDraft(
            KEY,
            out.joinToString("\n") {
                "${it.label}\t${it.at}\t${it.title.replace('\t', ' ').replace('\n', ' ')}"
            },
        )
        return out
    }

    /** Анонимный стабильный идентификатор устройства. */
    fun device(prefs: AppPrefs): String {
        val current = prefs.draft(DEVICE)
        // A stored id of 8 to 64 letters, digits, underscores or hyphens is reused; otherwise a
        // new id of ha- plus 32 hex digits is saved.
        if (Regex("[A-Za-z0-9_-]{8,64}").matches(current)) return current
        return "ha-${UUID.randomUUID().toString().replace("-", "")}".also { prefs.setDraft(DEVICE, it) }
    }
}
