package com.zenmerex.app.ui.assistants

/** Maps an item index to the key of the item at that index. */
class IndexKeyMapper2<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
  /**
   * Reads the list captured at construction; an index past its end throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
