package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/** Set the `send_now` action on a queued item. */
suspend fun sendPendingNow(client: HappierClient, sid: String, item: PendingItem) {
    // The action is the literal string "send_now", keyed by sid and the item's localId.
    client.setPendingAction(sid, item.localId, "send_now")
}
