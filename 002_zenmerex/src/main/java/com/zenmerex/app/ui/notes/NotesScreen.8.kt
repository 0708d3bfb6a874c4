package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.common.PageList
import com.zenmerex.app.ui.people.PeoplePicker
import java.time.LocalDate

// Builds the items of the notes list page.
@Composable
private fun ListPage(
    list: LazyListState,
    folder: PlanItem?,
    folderList: List<Notes.Folder>,
    anything: Boolean,
    query: MutableState<String>,
    loaded: State<Boolean>,
    newIn: MutableState<Boolean>,
    folderId: MutableState<String>,
    openId: MutableState<String?>,
    shelf: Notes.Shelf,
    picker: PeoplePicker,
    today: LocalDate,
    folders: Map<String, Notes.Folder>,
    waiting: State<Int>,
    desktop: Boolean,
    putting: MutableState<List<String>>,
    notice: MutableState<String?>,
    viewing: MutableState<String?>,
) {
    PageList(
        Modifier.fillMaxSize(),
        list
    ) {
        // This is null when the open folder is missing from folderList.
        val held = folder?.let { f -> folderList.firstOrNull { it.id == f.id } }
        if (folder != null) {
            item("held") { heldFolderRow(held, this) }
        }
        if (anything || query.value.isNotEmpty()) {
            // With a folder open, the search row shows only if that folder has notes or a query is
            // already typed, so a typed query can still be cleared.
            if (folder == null || (held?.count ?: 0) > 0 || query.value.isNotEmpty()) {
                item("search") { searchRow(query, folder, this) }
            }
        }
        // Blank and empty differ on purpose here: a query of only spaces keeps the search row
        // above, but is not treated as a search below.
        val searching = query.value.isNotBlank()
        // Once there is anything to show, the list is drawn even before loading finishes; the
        // loading row appears only while nothing is known yet.
        if (!loaded.value && anything.not()) {
            item("loading") { loadingRow(this) }
        } else if (!anything) {
            item("empty") { emptyRow(newIn, folderId, openId, this) }
        } else if (folder != null && !searching && shelf.isEmpty) {
            item("empty-folder") {
                emptyFolderRow(desktop, folder, picker, newIn, folderId, openId, this)
            }
        } else if (searching && shelf.isEmpty) {
            item("nothing") { nothingRow(query, this) }
        } else {
            // An open draft's id carries a "new:" prefix; it comes off here.
            val chosen = openId.value?.removePrefix("new:")

            if (searching) {
                item("count") { countRow(shelf, this) }
            }
            // Folders head the unfiltered list.
            if (folder == null && !searching && folderList.isNotEmpty()) {
                item("title-folders") { SectionTitle("Folders", Modifier.padding(start = 4.dp)) }
                // Tapping the chip that matches the query clears the query; tapping any other chip
                // fills it with that folder's name. Either way the folder id is set.
                itemsIndexed(folderList, key = { _, f -> f.id }) { _, f ->
                    FilterChip(
                        selected = query.value.trim() == f.name,
                        onClick = {
                            folderId.value = f.id
                            query.value = if (query.value.trim() == f.name) "" else f.name
                        },
                        label = {
                            Text("${f.name} · ${f.count}", style = MaterialTheme.typography.labelMedium)
                        },
                    )
                }
            }

            // Pinned heads the list only when there is something to pin.
            if (shelf.pinned.isNotEmpty()) {
                item("title-pinned") { SectionTitle("Pinned", Modifier.padding(start = 4.dp)) }
                // Pins read as tiles, two to a row.
                itemsIndexed(shelf.pinned.chunked(2), key = { _, pair -> pair.first().id }) { _, pair ->
                    Row(
                        Modifier.widthIn(max = 720.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        pair.forEach { n ->
                            NoteRow(n, today, chosen, isSaved = n.id == openId.value, prominent = true, onOpen = { viewing.value = n.id }, modifier = Modifier.weight(1f))
                        }
                        // A lone last tile still takes half the width. For example, three pins
                        // give the rows [a, b] and [c, spacer].
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }

            if (shelf.rest.isNotEmpty()) {
                // The rest gets a title only when something sits above it and no
                // search is running; otherwise it only gets the gap a title would give.
                if ((shelf.pinned.isNotEmpty() || (folder == null && !searching && folderList.isNotEmpty())) && !searching) {
                    item("title-rest") { SectionTitle("All notes", Modifier.padding(start = 4.dp)) }
                } else {
                    item("gap-rest") { Spacer(Modifier.height(4.dp)) }
                }
                // The rank is the index within rest, so it starts at "1." and is shown only when
                // nothing is pinned above it. Folder names are added only when searching across
                // all folders.
                itemsIndexed(shelf.rest, key = { _, n -> n.id }) { i, n ->
                    // While searching with nothing pinned, the rank number leads the row.
                    NoteRow(
                        note = n,
                        today = today,
                        folderName = if (searching && folder == null) folders[n.folderId]?.name else null,
                        isSaved = n.id == chosen,
                        onOpen = { viewing.value = n.id },
                        leadIn = if (searching && shelf.pinned.isEmpty())
                            {{ Text("${i + 1}.", style = MaterialTheme.typography.titleMedium, color = NestColors.SageFill) } }
                        else null,
                    )
                }
            }
        }
        // These rows and the ones below follow every branch above, including the loading and empty
        // states.
        for (name in putting.value) {
            item("putting-$name") { puttingRow(name, this) }
        }
        notice.value?.let { s -> item("notice") { noticeRow(s, this) } }
        // Shown only while the count is positive.
        if (waiting.value > 0) item("waiting") { waitingRow(waiting, this) }
    }
}
