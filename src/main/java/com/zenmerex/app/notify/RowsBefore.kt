/*
 * Fetches up to `limit` rows on the `before` side of a seq, returning fetchRows' rows-and-flag
 * pair.
 */
package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun HappierClient.rowsBefore(id: String, before: Long, limit: Int): Pair<List<RawMessage>, Boolean> =
    fetchRows(id, before = before, limit = limit)
