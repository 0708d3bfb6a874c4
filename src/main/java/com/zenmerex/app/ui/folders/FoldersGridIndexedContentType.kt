/*
 * Gives every grid index in items a null content type.
 */
package com.zenmerex.app.ui.folders

class FoldersGridIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
