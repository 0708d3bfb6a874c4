/*
 * Turns a per-item contentType function into a lookup by index over a fixed list.
 */
package com.zenmerex.app.ui.people

class PeopleChatItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
