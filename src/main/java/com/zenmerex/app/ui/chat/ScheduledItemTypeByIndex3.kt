/*
 * Lets an item content-type function take a list index by reading items[index] before calling it.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

private class ScheduledItemTypeByIndex3(
    private val contentType: (ScheduledItem) -> Any?,
    private val items: List<ScheduledItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
