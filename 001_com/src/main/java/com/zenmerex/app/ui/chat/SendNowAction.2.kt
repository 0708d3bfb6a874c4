package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/**
 * Forwards the captured item to onSendNow unchanged, with no extra arguments.
 */
private class SendNowAction(private val onSendNow: (PendingItem) -> Unit, private val item: PendingItem) : () -> Unit {
    override fun invoke() {
        onSendNow(item)
    }
}
