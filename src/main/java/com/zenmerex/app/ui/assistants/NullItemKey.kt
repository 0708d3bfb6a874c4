package com.zenmerex.app.ui.assistants

/** Maps every item to null. */
object NullItemKey : (Any?) -> Any? {
  /**
   * The item is ignored, so every item yields the same null.
   */
  override fun invoke(item: Any?): Any? = null
}
