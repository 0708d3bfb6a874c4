/*
 * Identical to ToggleSelection: it passes the item's key and the nullable selection state to
 * toggle.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem

private class ToggleSelection2(private val item: ChatItem, private val selectingState: MutableState<Set<String>?>) :
    () -> Unit {
    override fun invoke() = toggle(selectingState, item.key)
}
