/*
 * Returns null for every index, so all rows share one content type.
 */
package com.zenmerex.app.ui.chat

private class DirectoryPickerItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
