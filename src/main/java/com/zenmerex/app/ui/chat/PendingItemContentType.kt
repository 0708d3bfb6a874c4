/*
 * Turns a per-item content-type function into a lookup by index into the captured list.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

private class PendingItemContentType(private val contentType: (PendingItem) -> Any?, private val items: List<PendingItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
