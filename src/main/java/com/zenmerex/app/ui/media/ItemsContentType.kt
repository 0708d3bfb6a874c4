/*
 * Maps a list index to the content type of the element at that index, throwing for an out-of-range
 * index.
 */
package com.zenmerex.app.ui.media

class ItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
