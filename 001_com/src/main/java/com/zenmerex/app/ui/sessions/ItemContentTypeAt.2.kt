package com.zenmerex.app.ui.sessions

// `contentType` counterpart to [ItemKeyAt].
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyAt.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
