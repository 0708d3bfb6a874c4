/*
 * Callback that, once invoked, passes its scheduled item to the UI's editing state.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

private class EditScheduledAction(
  private val ui: ChatScreenUi,
  private val item: ScheduledItem,
) : () -> Unit {
  override operator fun invoke() {
    ui.setEditingScheduled(item)
  }
}
