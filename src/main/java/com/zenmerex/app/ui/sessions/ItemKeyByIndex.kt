/*
 * Turns a key function over items into a key lookup by index in the given list.
 */
package com.zenmerex.app.ui.sessions

class ItemKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
