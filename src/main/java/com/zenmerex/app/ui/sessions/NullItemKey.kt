package com.zenmerex.app.ui.sessions

// Default `contentType` of `items`: every item gets null.
private object NullItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
