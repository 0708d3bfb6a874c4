/*
 * Click callback that marks the given item as the one being asked about.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.PendingItem

private class AskAction(private val item: PendingItem, private val asking: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        asking.value = item.localId
    }
}
