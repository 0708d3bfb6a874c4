package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SharedMediaTab
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.PillTabs
import com.zenmerex.app.ui.sideways

/**
 * The tab strip with the search toggle button; while searching, the search field and, under the
 * Files tab, a scrollable row of format chips.
 */
@Composable
private fun SharedControls(
    library: ChatSharedMedia?,
    state: SharedMediaViewState,
    profile: Boolean,
    complete: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    // Tab counts come from the whole library, not from the filtered rows.
    val counts = remember(library) { library?.entries?.groupingBy { it.tab }?.eachCount() ?: emptyMap() }
    Column(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top, // the tab strip + search row hug the top of the scene
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selected index and the count both come from SharedMediaTab, so pill index i maps
            // to the enum entry with ordinal i.
            PillTabs(count = SharedMediaTab.entries.size, selected = state.tab.ordinal, onSelect = remember(state) { { i: Int -> sharedControlsTabSelected(state, i) } }, modifier = Modifier.weight(1f), scrollable = false, equalWidth = false) { index, selected ->
                sharedControlsPillContent(counts, complete, library, scope, state, profile, index, selected)
            }
            IconButton(
                onClick = remember(state) {
                    {
                        // Closing the search also clears the query and the format, so no filter
                        // stays applied once its controls are hidden.
                        state.searching = !state.searching
                        if (!state.searching) {
                            state.query = ""
                            state.format = ""
                        }
                    }
                },
            ) { sharedControlsSearchIcon(state) }
        }
        if (state.searching) {
            AppTextField(
                value = state.query, onValueChange = remember(state) { { text: String -> sharedControlsQueryChanged(state, text) } }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 8.dp),
                leading = { sharedControlsSearchField(state) },
                placeholder = { Text("Search") },
                singleLine = true,
                trailing = { Icon(Icons.Default.Search, contentDescription = null) },
            )
            // Format chips show only under the Files tab, but the chosen format is kept when
            // switching tabs.
            if (state.tab == SharedMediaTab.Files) {
                // "pdf" is always offered, even when the library is null or lists no formats;
                // distinct() drops the second copy when the library already has it.
                val formats = ((library?.formats ?: emptyList()) + "pdf").distinct()
                Row(
                    modifier = Modifier.fillMaxWidth().testTag("shared-formats").sideways(rememberScrollState()).padding(horizontal = 12.dp).padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The leading "" chip is selected exactly when no format is set, which is the
                    // state closing the search leaves behind.
                    for (f in listOf("") + formats) {
                        // Keyed on f as well as state, so each chip remembers a click handler that
                        // sets its own format.
                        AppChip(selected = state.format == f, onClick = remember(state, f) { { state.format = f } }) { sharedControlsChipLabel(f) }
                    }
                }
            }
        }
    }
}
