package com.zenmerex.app.ui.people

/** Ignores the given index. */
internal object IgnoreIndex : (Int) -> Unit {
    /**
     * Does nothing; a shared instance for callers needing an (Int) -> Unit.
     */
    override fun invoke(p1: Int) {}
}
