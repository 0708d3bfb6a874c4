/*
 * Default contentType that gives every item a null type.
 */
package com.zenmerex.app.ui.people

object PeopleChatItemsNullContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
