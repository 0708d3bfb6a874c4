package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

/** Marks the item's key as seen. */
internal class AddSeenKeyAction(
    private val seenKeys: MutableSet<String>,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        // Repeated calls are harmless: a key already present is not added twice.
        seenKeys += item.key
    }
}
