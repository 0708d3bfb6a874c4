/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package com.zenmerex.app.ui.sessions

class NewsTabContentType<T>(
    val contentType: (T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
