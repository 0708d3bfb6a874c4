package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/**
 * The rows-fetcher assistant previews read through: a page of a session's
 * rows older than `before`, at most `limit` of them.
 */
internal class PreviewRowsFetch(private val client: HappierClient) {
    /**
     * Arguments go by name so before and limit cannot swap; the Boolean comes straight from
     * fetchRows.
     */
    suspend operator fun invoke(id: String, before: Long, limit: Int):
        Pair<List<RawMessage>, Boolean> =
        client.fetchRows(id, before = before, limit = limit)
}
