package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Resend a pending message as a new one.
 */
suspend fun HappierClient.resendPendingAsNew(sid: String, item: PendingItem) {
    // Passing localId selects the id-taking overload rather than recursing into this extension.
    resendPendingAsNew(sid, item.localId)
}
