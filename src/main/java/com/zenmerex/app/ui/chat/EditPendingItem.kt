package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Replace the content of one pending (queued) message.
 */
suspend fun HappierClient.editPendingItem(
    sid: String,
    item: PendingItem,
    text: String,
) {
    // Passes the whole item, not just localId, unlike the other pending wrappers.
    editPending(sid, item, text)
}
