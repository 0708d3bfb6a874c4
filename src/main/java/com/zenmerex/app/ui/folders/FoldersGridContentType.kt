/*
 * Maps a grid index to the content type of the item there.
 */
package com.zenmerex.app.ui.folders

class FoldersGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        contentType(items[index])
}
