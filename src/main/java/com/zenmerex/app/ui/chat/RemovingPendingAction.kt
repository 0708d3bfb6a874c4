/*
 * Calling this stores the bound pending item in ui.removingPending, replacing any earlier value.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

private class RemovingPendingAction(private val ui: ChatScreenUi, private val pending: PendingItem) : () -> Unit {
    override fun invoke() {
        ui.removingPending = pending
    }
}
