/*
 * A content-type function that maps every item to null.
 */
package com.zenmerex.app.ui.sessions

object NewsTabDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
