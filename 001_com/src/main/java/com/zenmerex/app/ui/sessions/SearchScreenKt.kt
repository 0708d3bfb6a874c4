package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.DropdownMenuItem

// Dropdown menu items that filter sessions by agent and by deep search or archived state.
// Members declared elsewhere in this file and used here:
//   private fun checkIcon(on: Boolean): @Composable () -> Unit
//   private fun tabOf(tabState: MutableState<SearchTab>): SearchTab
//   private fun agentOf(agentState: MutableState<String?>): String?
//   private fun setAgent(agentState: MutableState<String?>, s: String?)
//   private fun deepOf(deepState: MutableState<Boolean>): Boolean
//   private fun setDeep(deepState: MutableState<Boolean>, z: Boolean)
//   private fun archivedOf(archivedState: MutableState<Boolean>): Boolean
//   private fun setArchived(archivedState: MutableState<Boolean>, z: Boolean)
//   private fun setFilterMenu(filterMenuState: MutableState<Boolean>, z: Boolean)
//   @Composable private fun agentItemLabel(a: AgentKind)
//   private fun onAgentClick(a: AgentKind, agentState: MutableState<String?>, filterMenuState: MutableState<Boolean>)
@Composable
private fun ColumnScope.searchScreenDropdownItems(agentStr: MutableState<String?>, deepOn: MutableState<Boolean>, archivedOn: MutableState<Boolean>, filterMenuOpen: MutableState<Boolean>, client: HappierClient, selectedTab: MutableState<SearchTab>) {
    // A null filter means all agents, so this item is checked only when no agent is selected. Like
    // every item here, it closes the menu after applying its change.
    DropdownMenuItem(
        text = { Text("All agents") },
        onClick = {
            setAgent(agentStr, null)
            setFilterMenu(filterMenuOpen, false)
        },
        leadingIcon = checkIcon(agentOf(agentStr) == null),
    )
    // Claude and Codex are always listed; other agents only when some session uses them.
    val liveAgents = AgentKind.entries.filter { a ->
        a == AgentKind.Claude || a == AgentKind.Codex || client.sessions.value.values.any { it.agent == a }
    }
    // Items follow the declaration order of AgentKind.entries. The selected filter is stored as
    // the agent's id string, so the check mark compares against a.id rather than the enum itself.
    liveAgents.forEach { a ->
        DropdownMenuItem(
            text = { agentItemLabel(a) },
            onClick = { onAgentClick(a, agentStr, filterMenuOpen) },
            leadingIcon = checkIcon(agentOf(agentStr) == a.id),
        )
    }
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    // Only one toggle is shown for the current tab: Deep search on Messages, Show archived on any
    // other tab. The hidden toggle keeps its value, since nothing here resets it.
    if (tabOf(selectedTab) == SearchTab.Messages) {
        // Each click flips the current value instead of setting a fixed one.
        DropdownMenuItem(
            text = { Text("Deep search") },
            onClick = {
                setDeep(deepOn, !deepOf(deepOn))
                setFilterMenu(filterMenuOpen, false)
            },
            leadingIcon = checkIcon(deepOf(deepOn)),
        )
    } else {
        DropdownMenuItem(
            text = { Text("Show archived") },
            onClick = {
                setArchived(archivedOn, !archivedOf(archivedOn))
                setFilterMenu(filterMenuOpen, false)
            },
            leadingIcon = checkIcon(archivedOf(archivedOn)),
        )
    }
}
