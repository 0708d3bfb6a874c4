package com.zenmerex.app.ui.assistants

/** Maps an item index to the content type of the item at that index. */
class IndexTypeMapper<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
  /**
   * Index must be below items.size; a null content type is returned as is.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
