/*
 * Maps a list index to the content type of items[index]; out-of-range indexes throw.
 */
package com.zenmerex.app.ui.people

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
