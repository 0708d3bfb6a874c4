package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Dismiss the delivery of a pending message.
 */
suspend fun HappierClient.dismissPendingDelivery(sid: String, item: PendingItem) {
    // Passing localId selects the id-taking overload rather than recursing into this extension.
    dismissPendingDelivery(sid, item.localId)
}
