/*
 * Stores the scheduled item in ui.removingScheduled, marking it as the one pending removal.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

internal class RemoveScheduledAction(
    private val ui: ChatScreenUi,
    private val item: ScheduledItem,
) : () -> Unit {
    override fun invoke() {
        ui.removingScheduled = item
    }
}
