/*
 * Marks a pending item as seen by adding "pending-" plus its localId to the shared set, so localId
 * 7 gives "pending-7".
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

private class MarkPendingSeenAction(private val seenKeys: MutableSet<String>, private val pending: PendingItem) : () -> Unit {
    override fun invoke() { seenKeys += "pending-${pending.localId}" }
}
