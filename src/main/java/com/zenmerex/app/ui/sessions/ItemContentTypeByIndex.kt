/*
 * Turns a content-type function over items into one over indices of a fixed list.
 */
package com.zenmerex.app.ui.sessions

class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
