/*
 * Maps a grid index to the key of its item.
 */
package com.zenmerex.app.ui.folders

class FoldersGridKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        key(items[index])
}
