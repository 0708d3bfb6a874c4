/*
 * Binds one HappierClient so that invoking this object fetches a session's latest rows.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/** A bound reference to [HappierClient.fetchLatestRows]. */
internal class LatestRowsRef(private val client: HappierClient) {
    /**
     * Passes id and limit unchanged to fetchLatestRows and returns its list.
     */
    suspend operator fun invoke(id: String, limit: Int): List<RawMessage> =
        client.fetchLatestRows(id, limit)
}
