/*
 * Turns a list index into a key by applying the key function to the element at that index.
 */
package com.zenmerex.app.ui.media

class ItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
