/*
 * Builds a grid key from each index and the item there.
 */
package com.zenmerex.app.ui.folders

class FoldersGridIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) =
        key(index, items[index])
}
