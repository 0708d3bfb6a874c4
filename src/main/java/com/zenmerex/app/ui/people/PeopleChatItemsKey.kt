/*
 * Turns a per-item key function into a lookup by index: index 2 yields key(items[2]).
 */
package com.zenmerex.app.ui.people

class PeopleChatItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
