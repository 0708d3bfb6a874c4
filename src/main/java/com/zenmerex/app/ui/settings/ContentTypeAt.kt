/*
 * Maps a list index to the content type of that item.
 */
package com.zenmerex.app.ui.settings

internal class ContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
