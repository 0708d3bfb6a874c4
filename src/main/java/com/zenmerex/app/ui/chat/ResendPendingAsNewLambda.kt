/*
 * Builds a suspend callback that makes the client resend p, found by localId, as a new message in
 * session sid.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

@JvmSynthetic
internal fun resendPendingAsNewLambda(p: PendingItem): suspend (HappierClient, String) -> Unit = { c, sid -> c.resendPendingAsNew(sid, p.localId) }
