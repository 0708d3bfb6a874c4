/*
 * Deletes one pending item by session id and localId.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * The client call runs inside PendingDelivery.explainDelete, and the function returns whatever
 * that wrapper returns.
 */
private suspend fun deletePendingItem(p: PendingItem, client: HappierClient, sid: String) =
  PendingDelivery.explainDelete { client.deletePending(sid, p.localId) }
