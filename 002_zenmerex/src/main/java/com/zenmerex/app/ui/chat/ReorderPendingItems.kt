package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/**
 * Reorder pending (queued) items by the given ids.
 */
suspend fun HappierClient.reorderPendingItems(sid: String, ids: List<String>) {
    // The ids are forwarded in the given order, with no dedupe or check.
    reorderPending(sid, ids)
}
