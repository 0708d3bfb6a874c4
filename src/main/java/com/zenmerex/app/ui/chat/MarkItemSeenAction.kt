/*
 * Adds the item's key to the shared seenKeys set, so adding the same key again has no effect.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

private class MarkItemSeenAction(private val seenKeys: MutableSet<String>, private val item: ChatItem) : () -> Unit {
    override fun invoke() { seenKeys += item.key }
}
