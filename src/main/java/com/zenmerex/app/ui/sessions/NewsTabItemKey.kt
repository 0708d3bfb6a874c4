/*
 * Turns a per-item key function into a lookup by index into items.
 */
package com.zenmerex.app.ui.sessions

class NewsTabItemKey<T>(
    val key: (T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
