package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** «Отправить снова» действие (через `act`) для блокированной очереди. */
internal class RetryPendingAction(
    private val controller: ChatController,
    private val p: PendingItem,
) : () -> Unit {
    override fun invoke() {
        // Passes the confirmation text to act together with the retry.
        controller.act("Отправлено снова", RetryBlockedPending(p))
    }
}
