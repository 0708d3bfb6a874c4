/*
 * Status callback that writes each new status into the shared outbox item reference and then hands
 * the updated item to the checkpoint.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.outbox.OutboxItem
import kotlin.jvm.internal.Ref

private class AgentForwardFilesPrepare23(
    private val item: Ref.ObjectRef<OutboxItem>,
    private val checkpoint: (OutboxItem) -> Unit,
) : (String) -> Unit {
    override fun invoke(status: String) {
        // The element is replaced before the checkpoint so that every holder of this reference
        // sees the new status.
        item.element = item.element.copy(status = status)
        checkpoint(item.element)
    }
}
