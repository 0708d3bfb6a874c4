package com.zenmerex.app.ui.sessions

/** Maps a list index to the key of the item at that index in [items]. */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index goes straight to items, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
