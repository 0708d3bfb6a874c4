package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** Resends a pending item as a new message in the current session. */
internal class ResendAsNewAction(
    private val controller: ChatController,
    private val p: PendingItem,
) : () -> Unit {
    override fun invoke() {
        // Same lambda shape as DismissAction; only the text and client call differ.
        controller.act("Отправлено как новое сообщение", resendPendingAsNewLambda(p))
    }
}
