/*
 * Turns a per-item key function into a lookup by index into the captured list.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

private class PendingItemKey(private val key: (PendingItem) -> Any?, private val items: List<PendingItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
