package com.zenmerex.app.ui.folders

/** Default content type for grid items: none. */
object FoldersGridDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?): Any? = null
}
