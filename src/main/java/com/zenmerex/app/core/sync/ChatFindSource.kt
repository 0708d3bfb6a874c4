package com.zenmerex.app.core.sync

/**
 * The [ChatFind.Source] for one session: rows of the already loaded transcript
 * first, decrypted history pages only when the transcript has no matching rows.
 */
internal class ChatFindSource(private val client: HappierClient, private val sessionId: String) :
    ChatFind.Source {
    override suspend fun page(before: Long?, limit: Int): ChatFind.Page {
        val t = client.transcript(sessionId).value
        // Use the transcript only when loaded, idle, non-empty and reaching below before;
        // otherwise fetch history.
        if (t.loaded && !t.busy && t.rows.isNotEmpty() &&
            (before == null || before > t.minSeq)
        ) {
            val rows = t.rows.values
                .filter { client.relayRow(it) && (before == null || it.seq < before) }
                .sortedByDescending { it.seq }
                .take(limit)
            if (rows.isNotEmpty()) {
                // A full page, e.g. 20 rows for limit 20, means more may follow.
                return ChatFind.Page(rows = rows, hasMore = rows.size == limit || t.hasMoreOlder)
            }
        }
        // Rows for which decryptRow returns null are dropped, so a page can be shorter than limit.
        val p = client.historyPage(sessionId, before, null, limit, true)
        return ChatFind.Page(
            rows = p.rows.mapNotNull { client.decryptRow(sessionId, it, false, false) },
            hasMore = p.hasMore,
        )
    }
}
