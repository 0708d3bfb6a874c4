package com.zenmerex.app.ui.chat

/** Default content type for a row: always null. */
private object ScheduledItemNullType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every row shares one null type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
