/*
 * Function object that ignores its argument and always returns null.
 */
package com.zenmerex.app.ui.media

object ItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
