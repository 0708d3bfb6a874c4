package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/** Resend a queued item as a new one. */
suspend fun resendPendingAsNew(client: HappierClient, sid: String, item: PendingItem) {
    // Only localId is passed, so the item's text and other fields never reach the client.
    client.resendPendingAsNew(sid, item.localId)
}
