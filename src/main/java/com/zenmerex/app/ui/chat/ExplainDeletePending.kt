/*
 * Does the same as explainDeleteItem: a delete by sid and localId, wrapped by
 * PendingDelivery.explainDelete.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/** Delete a queued item, wrapped in PendingDelivery.explainDelete. */
suspend fun explainDeletePending(client: HappierClient, sid: String, item: PendingItem) {
    // The client call sits in a lambda, so explainDelete decides when it runs.
    PendingDelivery.explainDelete { client.deletePending(sid, item.localId) }
}
