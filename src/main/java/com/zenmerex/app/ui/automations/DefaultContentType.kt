/*
 * Item content-type function that ignores its argument and always returns null.
 */
package com.zenmerex.app.ui.automations

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
