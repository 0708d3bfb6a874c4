/*
 * Callback that passes its item to onMove with the fixed argument 1.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

private class MoveToFirstAction(private val onMove: (PendingItem, Int) -> Unit, private val item: PendingItem) : () -> Unit {
    override fun invoke() {
        onMove(item, 1)
    }
}
