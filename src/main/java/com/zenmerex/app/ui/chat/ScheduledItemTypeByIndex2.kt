/*
 * Gives the content type of the row at an index; the result may be null.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

private class ScheduledItemTypeByIndex2(
    private val contentType: (ScheduledItem) -> Any?,
    private val items: List<ScheduledItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
