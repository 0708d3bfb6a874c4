package com.zenmerex.app.ui.people

/** Callback taking an index that does nothing. */
internal object NoOpIntAction : (Int) -> Unit {
    /**
     * One shared instance. The index is ignored, so any value, even negative, is accepted.
     */
    override fun invoke(p1: Int) = Unit
}
