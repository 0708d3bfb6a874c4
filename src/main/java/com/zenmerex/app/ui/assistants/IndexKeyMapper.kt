package com.zenmerex.app.ui.assistants

/** Maps an item index to the key of the item at that index. */
class IndexKeyMapper<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
  /**
   * Index must be below items.size, otherwise items[index] throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
