package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText

// This part of the search screen file holds the state accessors for the search, tab, agent,
// filter and pane values, plus the composables for the hint, placeholder, filter icon and agent title.
@Composable
private fun Hint(
    text: String,
) {
    // The muted onSurfaceVariant color and 20dp padding set hints apart from result rows.
    AppText(
        text = text,
        modifier = Modifier.padding(20.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

// Leading check mark for a selected filter entry, or none.
private fun checkSearchFilter(on: Boolean): (@Composable () -> Unit)? =
    if (on) ({ Icon(Icons.Outlined.Check, contentDescription = null) }) else null

/**
 * Reading .value from a composable subscribes it to this state, and every setter below triggers
 * recomposition of those readers.
 */
private fun searchQuery(query: androidx.compose.runtime.MutableState<String>): String = query.value

private fun setSearchQuery(query: androidx.compose.runtime.MutableState<String>, value: String) {
    query.value = value
}

private fun searchTab(tab: androidx.compose.runtime.MutableState<SearchTab>): SearchTab = tab.value

private fun setSearchTab(tab: androidx.compose.runtime.MutableState<SearchTab>, value: SearchTab) {
    tab.value = value
}

private fun agentFilter(agent: androidx.compose.runtime.MutableState<String>): String = agent.value

private fun setAgentFilter(agent: androidx.compose.runtime.MutableState<String>, value: String) {
    agent.value = value
}

private fun deepSearch(deep: androidx.compose.runtime.MutableState<Boolean>): Boolean = deep.value

private fun setDeepSearch(deep: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    deep.value = value
}

private fun archived(archived: androidx.compose.runtime.MutableState<Boolean>): Boolean = archived.value

private fun setArchived(archived: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    archived.value = value
}

private fun filterMenuOpen(filterMenu: androidx.compose.runtime.MutableState<Boolean>): Boolean = filterMenu.value

private fun setFilterMenuOpen(filterMenu: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    filterMenu.value = value
}

/**
 * Takes a read-only State, so session maps can only be read here. Writes to them happen elsewhere.
 */
private fun messagesPaneSessions(sessions: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = sessions.value

private fun messagesPaneHits(hits: androidx.compose.runtime.MutableState<List<HappierClient.SearchHit>>): List<HappierClient.SearchHit> = hits.value

private fun setMessagesPaneHits(hits: androidx.compose.runtime.MutableState<List<HappierClient.SearchHit>>, value: List<HappierClient.SearchHit>) {
    hits.value = value
}

private fun messagesPaneSearching(searching: androidx.compose.runtime.MutableState<Boolean>): Boolean = searching.value

private fun setMessagesPaneSearching(searching: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    searching.value = value
}

private fun chatsPaneSessions(sessions: State<Map<String, SessionInfo>>): Map<String, SessionInfo> = sessions.value

private fun chatsPanePins(pins: State<Map<String, Long>>): Map<String, Long> = pins.value

private fun chatsPaneError(error: androidx.compose.runtime.MutableState<String?>): String? = error.value

private fun setChatsPaneError(error: androidx.compose.runtime.MutableState<String?>, value: String?) {
    error.value = value
}

/**
 * Stores the text unchanged: no trimming, and an empty string is kept as an empty query.
 */
private fun onSearchQueryChange(query: androidx.compose.runtime.MutableState<String>, it: String) {
    setSearchQuery(query, it)
}

@Composable
private fun searchPlaceholder(tab: androidx.compose.runtime.MutableState<SearchTab>) {
    // Reads the tab state during composition, so the placeholder text is redrawn whenever the
    // selected tab changes.
    AppText(searchTab(tab).placeholder)
}

@Composable
private fun filterIcon(filtered: Boolean) {
    // Tinted with the primary color while any filter is active, so the toolbar shows a filter is
    // applied even when the menu is closed.
    Icon(
        Icons.Outlined.FilterList,
        "Фильтры",
        tint = if (filtered) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun agentTitle(agent: AgentKind) {
    AppText(agent.title)
}

private fun onAgentSelected(
    agent: AgentKind,
    agentFilter: androidx.compose.runtime.MutableState<String>,
    filterMenuOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Stores the agent's id rather than the AgentKind, so the filter state holds a plain String.
    // The menu is closed in the same step, so picking an entry always dismisses it.
    setAgentFilter(agentFilter, agent.id)
    setFilterMenuOpen(filterMenuOpen, false)
}
