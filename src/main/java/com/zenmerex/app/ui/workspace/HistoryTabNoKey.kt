package com.zenmerex.app.ui.workspace

/** Default content type of the history list: every item gets none. */
internal object HistoryTabNoKey : (Any?) -> Nothing? {
    /**
     * Null for everything places all items under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
