package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/** Dismiss the delivery of a queued item. */
suspend fun dismissPendingDelivery(client: HappierClient, sid: String, item: PendingItem) {
    // Keyed by sid and the item's localId alone, and no other field is sent.
    client.dismissPendingDelivery(sid, item.localId)
}
