/*
 * Adapts an item-based content-type selector to the index-based form that lazy lists take.
 */
package com.zenmerex.app.ui.workspace

internal class FilesTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
