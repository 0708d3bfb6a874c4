/*
 * Stores the scheduled item in ui.editingScheduled, marking it as the one being edited.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

internal class EditScheduledAction(
    private val ui: ChatScreenUi,
    private val item: ScheduledItem,
) : () -> Unit {
    override fun invoke() {
        ui.editingScheduled = item
    }
}
