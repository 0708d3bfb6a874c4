package com.zenmerex.app.core.sync

/**
 * [ChatFind.Source] over a Happier session, paging newest-first.
 *
 * `page(before, limit)` returns the rows older than `before` (or the newest ones when
 * `before` is null). The loaded transcript is tried first when it is settled and still
 * reaches below the cursor; otherwise the page is fetched with `historyPage` and its rows
 * are decrypted.
 */
internal class HappierChatFindSource(
    private val client: HappierClient,
    private val sessionId: String,
) : ChatFind.Source {
    override suspend fun page(before: Long?, limit: Int): ChatFind.Page {
        val t = client.transcript(sessionId).value
        // Loaded rows are used only when the transcript is settled and some of them lie below the
        // cursor (before > minSeq).
        if (t.loaded && !t.busy && t.rows.isNotEmpty() && (before == null || before > t.minSeq)) {
            val rows = t.rows.values
                .filter { client.relayRow(it) && (before == null || it.seq < before) }
                .sortedByDescending { it.seq }
                .take(limit)
            // If filtering leaves nothing, the page is fetched instead; a full page always reports
            // more.
            if (rows.isNotEmpty()) return ChatFind.Page(rows, rows.size == limit || t.hasMoreOlder)
        }
        val p = client.historyPage(sessionId, before, null, limit, true)
        // Rows that fail to decrypt are dropped, so a page can come back shorter than limit.
        val rows = p.rows.mapNotNull { client.decryptRow(sessionId, it, false, false) }
        return ChatFind.Page(rows, p.hasMore)
    }
}
