/*
 * Passes the id and count n to fetchLatestRows and returns its rows unchanged.
 */
package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun HappierClient.latestRows(id: String, n: Int): List<RawMessage> =
    fetchLatestRows(id, n)
