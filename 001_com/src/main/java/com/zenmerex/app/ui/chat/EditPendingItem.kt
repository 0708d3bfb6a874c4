/*
 * Hands a queued item's replacement text to the client under sid.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/** Edit a queued item's text. */
suspend fun editPendingItem(client: HappierClient, sid: String, item: PendingItem, text: String) {
    // This passes the whole item, not only its localId.
    client.editPending(sid, item, text)
}
