package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Reorder the queued items to the given id order. */
suspend fun reorderPendingItems(client: HappierClient, sid: String, ids: List<String>) {
    // The ids list goes through unchanged, so empty or duplicate ids are not checked here.
    client.reorderPending(sid, ids)
}
