/*
 * Maps a list index to that item's key; indexes outside items throw.
 */
package com.zenmerex.app.ui.settings

internal class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
