/*
 * Deletes one queued message by its session id and the item's local id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Remove one pending (queued) message through PendingDelivery.explainDelete.
 */
suspend fun HappierClient.explainDeletePending(sid: String, item: PendingItem) {
    PendingDelivery.explainDelete {
        // Only localId is read from the item; its other fields are not used here.
        deletePending(sid, item.localId)
    }
}
