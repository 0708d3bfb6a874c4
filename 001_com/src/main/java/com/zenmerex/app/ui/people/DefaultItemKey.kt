/*
 * Key function that ignores its argument and always returns null.
 */
package com.zenmerex.app.ui.people

object DefaultItemKey : (Any?) -> Nothing? {

  override fun invoke(dummy: Any?): Nothing? = null

}
