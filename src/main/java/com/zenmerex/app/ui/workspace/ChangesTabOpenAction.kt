/*
 * Binds one SCM entry to an open callback as a no-argument function that is visible only within
 * this file.
 */
package com.zenmerex.app.ui.workspace

import com.zenmerex.app.core.sync.HappierClient

/** Calls onOpen with the captured entry. */
private class ChangesTabOpenAction(
    private val onOpen: (HappierClient.ScmEntry) -> Unit,
    private val entry: HappierClient.ScmEntry,
) : () -> Unit {
    /**
     * Repeated calls pass the same entry to onOpen again, since the class keeps no changing state.
     */
    override fun invoke() = onOpen(entry)
}
