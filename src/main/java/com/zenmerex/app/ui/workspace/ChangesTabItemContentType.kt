package com.zenmerex.app.ui.workspace

/** Maps a list index to the content type of the item at that index. */
class ChangesTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as ChangesTabItemKey; the item is passed to contentType unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
