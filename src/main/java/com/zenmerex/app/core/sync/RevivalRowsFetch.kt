package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/**
 * The rows-fetcher chat revival reads through: a page of up to 200 of a
 * session's rows after the `after` cursor.
 */
internal class RevivalRowsFetch(private val client: HappierClient) {
    /**
     * The page size is fixed at 200; callers cannot choose it.
     */
    suspend operator fun invoke(id: String, after: Long): Pair<List<RawMessage>, Boolean> =
        client.fetchRows(id, after, limit = 200)
}
