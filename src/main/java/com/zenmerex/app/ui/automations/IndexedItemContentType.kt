/*
 * Turns a per-item content-type function into an index-based one by applying it to items[index].
 */
package com.zenmerex.app.ui.automations

class IndexedItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
