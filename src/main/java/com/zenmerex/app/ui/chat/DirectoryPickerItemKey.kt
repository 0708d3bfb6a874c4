/*
 * Builds each lazy list key by passing the index and its element to key.
 */
package com.zenmerex.app.ui.chat

private class DirectoryPickerItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
