/*
 * Hands this item's key to toggle on the shared selection state each time it is invoked.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem

internal class ToggleItemSelection(
    private val item: ChatItem,
    private val selecting: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        toggle(selecting, item.key)
    }
}
