package com.zenmerex.app.ui.assistants

/** Maps an item index to the content type of the item at that index. */
class IndexTypeMapper2<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
  /**
   * Reads the list captured at construction; a null content type passes through.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
