/*
 * Binds one entry to a callback as a no-argument click function, which EntryRowItem remembers per
 * entry.
 */
package com.zenmerex.app.ui.folders

import com.zenmerex.app.core.sync.HappierClient

internal class OpenEntryAction2(
    private val onEntry: (HappierClient.FsEntry) -> Unit,
    private val entry: HappierClient.FsEntry
) : () -> Unit {
    override fun invoke() {
        onEntry(entry)
    }
}
