package com.zenmerex.app.ui.workspace

/** Maps a list index to the key of the item at that index. */
class ChangesTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be in 0 until items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
