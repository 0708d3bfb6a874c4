/*
 * Gives the key of the row at an index: key applied to items[index], throwing if out of range.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

private class ScheduledItemKeyByIndex2(
    private val key: (ScheduledItem) -> Any,
    private val items: List<ScheduledItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
