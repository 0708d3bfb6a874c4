package com.zenmerex.app.ui.workspace

/** Shared function that returns null for any item. */
object ChangesTabNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, including null, gets null.
     */
    override fun invoke(p1: Any?): Any? = null
}
