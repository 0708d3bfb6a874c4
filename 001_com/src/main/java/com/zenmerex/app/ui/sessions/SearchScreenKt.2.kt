package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.IconButton

// Search header row: the clear button, the filter icon and its dropdown menu.
@Composable
private fun SearchHeader(
    query: MutableState<String>,
    tab: MutableState<SearchTab>,
    agent: MutableState<String?>,
    deep: MutableState<Boolean>,
    archived: MutableState<Boolean>,
    filterMenu: MutableState<Boolean>,
    filtered: Boolean,
    client: HappierClient,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (query.value.isNotEmpty()) {
            // Emptying the query also removes this button on the next recomposition, since it only
            // shows while text is present.
            IconButton(onClick = { query.value = "" }) { icon(Icons.Default.Close, "clear") }
        }
        // The filter menu is hidden on the Machine tab.
        if (tab.value != SearchTab.Machine) {
        // The Box gives the DropdownMenu the filter button as its anchor, so the menu opens beside
        // the icon rather than at the row's edge.
        Box {
            IconButton(onClick = { filterMenu.value = true }) {
                filterIconContent(filtered)
            }
            // filterMenu is the single open flag: the icon sets it, dismissal clears it.
            DropdownMenu(expanded = filterMenu.value, onDismissRequest = { filterMenu.value = false }) {
                searchMenuContent(agent, deep, archived, filterMenu, client, tab)
            }
        }
        }
    }
}

private fun onTabSelected(tab: MutableState<SearchTab>, it: SearchTab) {
    tab.value = it
}

private fun onDeepChanged(deep: MutableState<Boolean>, it: Boolean) {
    deep.value = it
}

/**
 * The second argument is always null here.
 */
private fun openResult(onOpen: (String, String?) -> Unit, it: String) {
    onOpen(it, null)
}

private fun openOtherResult(onOpen: (String, String?) -> Unit, it: String) {
    onOpen(it, null)
}
