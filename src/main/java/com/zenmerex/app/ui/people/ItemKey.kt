/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.zenmerex.app.ui.people

private class ItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
