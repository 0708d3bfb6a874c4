/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.zenmerex.app.ui.chat

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
