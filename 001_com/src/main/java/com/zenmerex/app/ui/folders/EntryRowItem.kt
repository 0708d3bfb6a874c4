package com.zenmerex.app.ui.folders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient

/**
 * Renders one folder row; activity may return null, and EntryRow receives that value unchanged.
 */
private class EntryRowItem(
    private val e: HappierClient.FsEntry,
    private val activity: (HappierClient.FsEntry) -> StatusView?,
    private val onEntry: (HappierClient.FsEntry) -> Unit,
    private val entryMenu: @Composable (HappierClient.FsEntry, () -> Unit) -> Unit
) {
    @Composable
    operator fun invoke() {
        // Click handler is kept across recompositions while onEntry and the entry stay the same
        val onClick = remember(onEntry, e) { OpenEntryAction2(onEntry, e) }
        // activity(e) is not remembered, so it runs again on every recomposition.
        EntryRow(e, activity(e), onClick, entryMenu)
    }
}
