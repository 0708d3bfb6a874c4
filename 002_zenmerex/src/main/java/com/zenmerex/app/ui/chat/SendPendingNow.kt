package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Set the "send_now" action on a pending (queued) message.
 */
suspend fun HappierClient.sendPendingNow(sid: String, item: PendingItem) {
    // Only localId identifies the item; the action is the literal "send_now".
    setPendingAction(sid, item.localId, "send_now")
}
