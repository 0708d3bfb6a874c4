package com.zenmerex.app.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.GroupRow
import java.time.LocalDate

/** One note row inside a GroupRow section (the `rest` group). */
private class GroupedNoteItem(
    private val shelf: Notes.Shelf,
    private val folder: PlanItem?,
    private val folders: Map<String, PlanItem>,
    private val searching: Boolean,
    private val today: LocalDate?,
    private val chosen: String?,
    private val openId: MutableState<String?>,
    private val viewing: MutableState<PlanItem?>,
    private val items: List<PlanItem>,
) {
    // Folder name only while searching outside a folder, where it isn't
    // already the title above.
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The lazy list's index is also the position passed to GroupRow.
        val n = items[index]
        val folderName =
            if (searching && folder == null) Notes.folderOf(n, folders)?.title else null
        // The count comes from shelf.rest.size, not items.size, so positions only line up while
        // items mirrors shelf.rest.
        GroupRow(
            index,
            shelf.rest.size,
            card = {
                NoteGroupContent(n, today, chosen, folderName, openId, viewing)
            },
        )
    }
}
