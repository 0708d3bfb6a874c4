package com.zenmerex.app.ui.chat

/** Тип содержимого по умолчанию: для любой записи — null. */
public class ItemsIndexedContentType(private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Read only so an out-of-range index still throws, like the key.
        items[index]
        return null
    }
}
