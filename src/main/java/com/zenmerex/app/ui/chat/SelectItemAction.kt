/*
 * Callback that starts a selection holding just this chat item's key.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem

private class SelectItemAction(
  private val item: ChatItem,
  private val selectingState: MutableState<Set<String>>,
) : () -> Unit {
  override operator fun invoke() {
    // Replaces any earlier selection instead of adding to it.
    selectingState.value = setOf(item.key)
  }
}
