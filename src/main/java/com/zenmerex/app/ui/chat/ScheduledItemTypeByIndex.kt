/*
 * Turns a row index into its content type by passing items[index] to contentType.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ScheduledItem

private class ScheduledItemTypeByIndex(
    private val contentType: (ScheduledItem) -> Any?,
    private val items: List<ScheduledItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
