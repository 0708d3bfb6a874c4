/*
 * Passes a set holding only this item's key to setSelecting on the shared selection state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.ChatItem

internal class SelectSingleItem(
    private val item: ChatItem,
    private val selecting: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        setSelecting(selecting, setOf(item.key))
    }
}
