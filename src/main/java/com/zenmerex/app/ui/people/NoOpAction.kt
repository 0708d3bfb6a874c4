package com.zenmerex.app.ui.people

/** Callback that does nothing. */
internal object NoOpAction : () -> Unit {
    /**
     * One shared instance that does nothing and only returns Unit.
     */
    override fun invoke() = Unit
}
