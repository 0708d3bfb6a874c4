/*
 * Turns a row index into that row's key by applying key to items[index].
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

internal class ScheduledItemKeyByIndex(
    private val key: (ScheduledItem) -> Any,
    private val items: List<ScheduledItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
