/*
 * Turns an index into a key by applying the key selector to that list element.
 */
package com.zenmerex.app.ui.workspace

internal class FilesTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
