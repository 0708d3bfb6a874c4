/*
 * Clears the asking state before passing the item to onDelete, so the state is already null even
 * if onDelete throws.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.PendingItem

private class PendingDeleteAction(
    private val onDelete: (PendingItem) -> Unit,
    private val item: PendingItem,
    private val askingState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        askingState.value = null
        onDelete(item)
    }
}
