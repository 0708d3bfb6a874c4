package com.zenmerex.app.ui.chat

/** Ключ записи по индексу: [key] от индекса и самой записи. */
public class ItemsIndexedKey(private val key: (Int, Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items, before key runs.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
