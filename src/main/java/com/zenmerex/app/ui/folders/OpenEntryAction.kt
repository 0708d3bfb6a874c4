/*
 * Wraps a callback and one entry as a no-argument function that passes the entry on.
 */
package com.zenmerex.app.ui.folders

import com.zenmerex.app.core.sync.HappierClient

private class OpenEntryAction(
    private val onEntry: (HappierClient.FsEntry) -> Unit,
    private val entry: HappierClient.FsEntry
) : () -> Unit {
    override fun invoke() {
        onEntry(entry)
    }
}
