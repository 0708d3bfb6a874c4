/*
 * Builds a suspend callback that makes the client dismiss p's pending delivery, found by localId,
 * in session sid.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

@JvmSynthetic
internal fun dismissPendingLambda(p: PendingItem): suspend (HappierClient, String) -> Unit = { c, sid -> c.dismissPendingDelivery(sid, p.localId) }
