package com.zenmerex.app.ui.sessions

/** Default content type for list items: no type (stateless; one instance). */
object NullContentType : (Any?) -> Void? {
    /**
     * A null result puts every item under one shared content type.
     */
    override fun invoke(it: Any?): Void? = null
}
