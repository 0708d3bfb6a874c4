package com.zenmerex.app.ui.chat

/**
 * Ключ элемента списка совпадений: передаёт индекс и сам элемент в [key].
 */
private class NavigatorItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Passes the item along with its index, so keys can depend on either.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
