package com.zenmerex.app.ui.chat

/**
 * Тип содержимого элемента списка совпадений: у всех элементов он не задан.
 */
private class NavigatorItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws on a bad index; the result is discarded.
        items[index]
        return null
    }
}
