package com.zenmerex.app.ui.sessions

// Adapts a per-item `key` to the by-index form, looking the item up in `items`.
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Index must lie within items, or List indexing throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
