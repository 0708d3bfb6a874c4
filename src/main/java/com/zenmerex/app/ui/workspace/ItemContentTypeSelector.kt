package com.zenmerex.app.ui.workspace

/** тип элемента по индексу для `LazyListScope.items`. */
class ItemContentTypeSelector(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * a null content type is passed through; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
