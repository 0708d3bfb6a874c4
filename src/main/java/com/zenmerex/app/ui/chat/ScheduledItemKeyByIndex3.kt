/*
 * Lets an item-key function be called with a list index by looking up items[index] first.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

private class ScheduledItemKeyByIndex3(
    private val key: (ScheduledItem) -> Any,
    private val items: List<ScheduledItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
