/*
 * Fetches at most 200 rows after the exclusive seq edge `after`, returning fetchRows'
 * rows-and-flag pair.
 */
package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun HappierClient.rowsAfter(id: String, after: Long): Pair<List<RawMessage>, Boolean> =
    fetchRows(id, after = after, limit = 200)
