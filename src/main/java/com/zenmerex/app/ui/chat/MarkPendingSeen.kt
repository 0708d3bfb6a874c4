package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/** Отмечает локальный элемент очереди как увиденный в [seenKeys]. */
internal class MarkPendingSeen(
    private val seenKeys: MutableSet<String>,
    private val p: PendingItem,
) : () -> Unit {
    override fun invoke() {
        // Stored as "pending-" plus localId. Adding it again changes nothing.
        seenKeys += "pending-${p.localId}"
    }
}
