/*
 * Adapts an untyped item list into grid item content. For each index it casts the item to
 * HappierClient.FsEntry, then draws it with EntryTile, passing that entry's activity status, a
 * click callback and the shared menu callback.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient

/** Renders one folder entry of the grid as an [EntryTile]. */
class FoldersGridItem(
    private val items: List<Any?>,
    private val activity: (Any?) -> StatusView?,
    private val onEntry: (HappierClient.FsEntry) -> Unit,
    private val entryMenu: (HappierClient.FsEntry, Boolean, () -> Unit, () -> Unit) -> Unit,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Every item at a rendered index must be an FsEntry, or this cast throws.
        val entry = items[index] as HappierClient.FsEntry
        // The remembered click lambda is reused across recompositions until onEntry or entry
        // changes.
        EntryTile(
            e = entry,
            activity = activity(entry),
            onClick = remember(onEntry, entry) { { onEntry(entry) } },
            menu = entryMenu,
        )
    }
}
