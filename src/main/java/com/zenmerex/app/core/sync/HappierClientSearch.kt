package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.platform.synchronizedList
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Searches message rows for [query]. The query is lower-cased and split on
 * whitespace; every non-blank piece is passed to [matchRows] as a term.
 *
 * Rows are searched in this order:
 *   1. the in-memory [transcripts] of every session that has rows loaded;
 *   2. the per-session transcript cache for known sessions not searched yet.
 * With `deep = true`, every session that is not a team double is also
 * searched, six sessions at a time.
 *
 * Hits are de-duplicated by session and snippet, sorted newest first and
 * capped at 300.
 */
suspend fun HappierClient.searchMessages(
    query: String,
    deep: Boolean,
): List<HappierClient.SearchHit> {
    // A leading space gives an empty first piece, so "  Foo Bar" becomes ["foo", "bar"] only after
    // the blank filter.
    val terms = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
    if (terms.isEmpty()) return emptyList()
    // A synchronized list, because the deep pass's async tasks may append to it concurrently.
    val results = synchronizedList(ArrayList<HappierClient.SearchHit>())
    val searched = HashSet<String>()

    for ((sid, flow) in transcripts) {
        val rows = flow.value.rows
        if (rows.isEmpty()) continue
        searched += sid
        matchRows(sid, rows.values, terms, results)
    }

    cacheDir?.let { dir ->
        val cachedSessions = File(dir, "transcripts").listFiles()
            ?.filter { it.name.endsWith(".json") }.orEmpty()
        for (file in cachedSessions) {
            val sid = file.name.removeSuffix(".json")
            // Sessions already searched in memory, and cache files for sessions no longer in
            // _sessions, are skipped.
            if (sid in searched || sid !in _sessions.value) continue
            // A missing or non-array cache skips the file without marking the session searched.
            val rows = getArr(readCache("transcripts/${file.name}")) ?: continue
            searched += sid
            val msgs = rows.mapNotNull { el ->
                getObj(el)?.let { decryptRow(sid, it, false) }
            }
            matchRows(sid, msgs, terms, results)
        }
    }

    // The deep pass ignores `searched`, so sessions may be matched twice; distinctBy below drops
    // the repeats.
    if (deep) {
        val missing = _sessions.value.filterValues { !Assistants.isTeamDouble(it) }
            .keys.toList()
            .chunked(6)
        // Each coroutineScope waits for its whole batch, so at most six sessions are searched at
        // once.
        for (batch in missing) coroutineScope {
            batch.map { sid -> async { searchSessionRows(this@searchMessages, sid, terms, results) } }
                .forEach { it.await() }
        }
    }
    return results.toList()
        .distinctBy { it.sessionId + "\u0000" + it.snippet }
        .sortedByDescending { it.at }
        .take(300)
}
