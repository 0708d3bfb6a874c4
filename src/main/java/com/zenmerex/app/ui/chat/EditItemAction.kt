/*
 * Click callback that opens the given pending item by storing it in the shared editing state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.PendingItem

private class EditItemAction(private val item: PendingItem, private val editing: MutableState<PendingItem?>) : () -> Unit {
    override fun invoke() {
        editing.value = item
    }
}
