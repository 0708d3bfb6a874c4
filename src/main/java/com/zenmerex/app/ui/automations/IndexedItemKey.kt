/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package com.zenmerex.app.ui.automations

class IndexedItemKey(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
