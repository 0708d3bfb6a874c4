package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.common.SettingsSearchField
import com.zenmerex.app.ui.common.SettingsSearchResults
import com.zenmerex.app.ui.memory.MemoryNav
import kotlinx.serialization.json.JsonObject

private fun writeRestartOpen(restartOpen: MutableState<Boolean>, value: Boolean) { restartOpen.value = value }

private fun readAvatarOpen(avatarOpen: MutableState<Boolean>): Boolean = avatarOpen.value

private fun writeAvatarOpen(avatarOpen: MutableState<Boolean>, value: Boolean) { avatarOpen.value = value }

private fun readSessions(sessions: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = sessions.value

private fun readSettings(settings: State<JsonObject>): JsonObject = settings.value

private fun readMachines(machines: State<Map<String, MachineInfo>>): Map<String, MachineInfo> = machines.value

/** Go back one step: clear the query, leave search on narrow layouts, step back inside the rights
 *  page, return a sub-page to its parent, return a narrow page to the menu when no start page was
 *  given, and otherwise close the sheet unless the assistant is busy. */
internal fun navigateBack(
    layout: WindowShape,
    rights: RightsNavigation,
    startPage: AssistantPage?,
    state: AssistantSettingsState,
    onDismiss: () -> Unit,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    page: MutableState<String?>,
) {
    // Only the first matching branch runs, so each back press undoes one step: a non-empty query
    // is cleared before search is left.
    when {
        readQuery(query).isNotEmpty() -> writeQuery(query, "")
        readSearching(searching) && !layout.wide -> writeSearching(searching, false)
        // When rights.back() returns false, the rights page had no inner step left and the press
        // falls through to the parent and close rules.
        readPage(page) == "Rights" && rights.back() -> Unit
        else -> {
            // Null when no page is open, the stored name matches no entry, or the page has no
            // parent.
            val parent = readPage(page)?.let { name -> AssistantPage.entries.firstOrNull { it.name == name }?.parent }
            when {
                parent != null -> writePage(page, parent.name)
                // When a start page was given, a narrow layout skips the menu and falls through to
                // closing the sheet.
                !layout.wide && readPage(page) != null && startPage == null -> writePage(page, null)
                // While busy, a press with nothing left to undo does nothing.
                !state.busy -> onDismiss()
            }
        }
    }
}

/** Select a detail page, first clearing the in-page rights selection when the page changes. */
private fun selectPage(rights: RightsNavigation, page: MutableState<String?>, selected: AssistantPage) {
    // Selecting the page already shown keeps its rights selection.
    if (readPage(page) != selected.name) rights.reset()
    writePage(page, selected.name)
}

/** Open a map found by settings search: close the sheet, then open the map.
 *  Suppressed while the assistant is busy. */
private fun openMapFromSearch(state: AssistantSettingsState, onDismiss: () -> Unit, nav: MemoryNav, key: String) {
    // The busy check comes first, so while busy the sheet stays open and the map does not open.
    if (state.busy) return
    onDismiss()
    nav.openMap(key)
}

/** Dive from a search result: close the sheet, then hand the text and sequence to the memory
 *  navigation. Suppressed while the assistant is busy, like openMapFromSearch above. */
private fun diveFromSearch(state: AssistantSettingsState, onDismiss: () -> Unit, nav: MemoryNav, text: String, seq: Long?) {
    if (state.busy) return
    onDismiss()
    nav.dive(text, seq)
}

/** Handle a menu choice: "Restart" opens the restart dialog, any other page name opens that page. */
private fun handlePageChoice(openPage: (AssistantPage) -> Unit, restartOpen: MutableState<Boolean>, choice: String) {
    // "Restart" is checked before the page lookup; a name matching no page is ignored.
    if (choice == "Restart") writeRestartOpen(restartOpen, true)
    else AssistantPage.entries.firstOrNull { it.name == choice }?.let(openPage)
}

private fun updateQuery(query: MutableState<String>, text: String) { writeQuery(query, text) }

/** Menu body: the assistant head with its host, the settings search field, and the results
 *  while the query is not empty. */
@Composable
private fun ColumnScope.AssistantSettingsMenuContent(
    cur: Assistants.Assistant,
    session: SessionInfo,
    online: Boolean,
    query: MutableState<String>,
    machines: State<Map<String, MachineInfo>>,
    found: List<SearchResult>,
    restartOpen: MutableState<Boolean>,
    openPage: (AssistantPage) -> Unit,
    searching: MutableState<Boolean>,
    state: AssistantSettingsState,
    onOpenApp: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // When the session's machine is not in the map, the head falls back to the host stored on the
    // session.
    val machine = readMachines(machines)[session.machineId]
    AssistantMenuHead(cur, machine?.host ?: session.host, online)
    SettingsSearchField(readQuery(query), { updateQuery(query, it) }, Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    if (readQuery(query).isNotEmpty()) Column(Modifier.padding(horizontal = 8.dp), Arrangement.Top, Alignment.Start) {
        SettingsSearchResults(
            found,
            searchResultAction(openPage, state, onOpenApp, onDismiss, restartOpen, query, searching),
        )
    }
}
