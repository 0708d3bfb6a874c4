/*
 * Hands a delete of the queued item, keyed by sid and localId, to PendingDelivery.explainDelete.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/** Delete a queued item, wrapped in PendingDelivery.explainDelete. */
suspend fun explainDeleteItem(client: HappierClient, sid: String, item: PendingItem) {
    // The delete runs only if explainDelete invokes this lambda.
    PendingDelivery.explainDelete { client.deletePending(sid, item.localId) }
}
