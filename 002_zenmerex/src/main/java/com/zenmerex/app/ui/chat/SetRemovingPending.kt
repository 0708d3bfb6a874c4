package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** Помечает локальный элемент очереди как удаляемый (`ui.removingPending`). */
internal class SetRemovingPending(
    private val ui: ChatScreenUi,
    private val p: PendingItem,
) : () -> Unit {
    override fun invoke() {
        // The item is captured at creation. The mark is set only when invoked.
        ui.setRemovingPending(p)
    }
}
