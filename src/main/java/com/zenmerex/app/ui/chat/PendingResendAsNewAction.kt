/*
 * Forwards its single pending item to onResendAsNew when invoked as a click handler.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

private class PendingResendAsNewAction(
    private val onResendAsNew: (PendingItem) -> Unit,
    private val item: PendingItem
) : () -> Unit {
    override fun invoke() {
        onResendAsNew(item)
    }
}
