package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** Dismisses the delivery of a pending item. */
internal class DismissAction(
    private val controller: ChatController,
    private val p: PendingItem,
) : () -> Unit {
    override fun invoke() {
        // Each invoke builds a new lambda from the same pending item.
        controller.act("Скрыто", dismissPendingLambda(p))
    }
}
