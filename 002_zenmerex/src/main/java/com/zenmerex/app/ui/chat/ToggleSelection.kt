/*
 * No-argument callback that toggles this item's key in the shared selection state using toggle.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ChatItem

private class ToggleSelection(private val item: ChatItem, private val selectingState: MutableState<Set<String>?>) :
    () -> Unit {
    override fun invoke() = toggle(selectingState, item.key)
}
