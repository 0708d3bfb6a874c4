/*
 * Does the same work as ToggleItemSelection: passes this item's key to toggle on the selection
 * state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem

internal class ToggleItemSelectionAgain(
    private val item: ChatItem,
    private val selecting: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        toggle(selecting, item.key)
    }
}
