/*
 * Passes the item to onMove with a step of -1 when invoked as a click handler.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

private class PendingMoveUpAction(
    private val onMove: (PendingItem, Int) -> Unit,
    private val item: PendingItem
) : () -> Unit {
    override fun invoke() {
        onMove(item, -1)
    }
}
