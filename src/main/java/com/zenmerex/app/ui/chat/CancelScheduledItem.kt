/*
 * Cancels one scheduled item through the client, keyed by session id and the item's localId.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.sync.HappierClient

private suspend fun cancelScheduledItem(item: ScheduledItem, client: HappierClient, sid: String) {
  client.cancelScheduled(sid, item.localId)
}
