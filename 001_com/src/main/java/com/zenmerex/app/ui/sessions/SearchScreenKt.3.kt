package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.SegmentedControl

// Search screen body: the top bar with the back button and search field,
// the tab control, and the pane for the selected tab.
@Composable
private fun SearchScreenContent(
    tab: MutableState<SearchTab>,
    client: HappierClient,
    deep: MutableState<Boolean>,
    onOpen: (String, Long) -> Unit,
    onNewChatIn: (String, Long) -> Unit,
    onBack: () -> Unit,
    focus: FocusRequester,
    query: MutableState<String>,
    filterMenu: MutableState<Boolean>,
    filtered: Boolean,
    agent: MutableState<String>,
    archived: MutableState<Boolean>,
) {
    // Each inset padding consumes the insets it applies, so imePadding adds only the keyboard
    // height beyond the navigation bar and nothing is padded twice.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onBack,
                icon = { AppGlyph(AppGlyphs.Back, size = 20.dp) },
            )
            // The placeholder follows the selected tab's title; focus lets the caller move focus
            // into this field.
            AppTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f).focusRequester(focus),
                placeholder = { Text(tab.value.title) },
                leadingIcon = { AppGlyph(AppGlyphs.Search, size = 16.dp) },
                trailingIcon = {
                    Row(
                        modifier = Modifier.padding(end = 4.dp, top = 10.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(
                            icon = { AppGlyph(AppGlyphs.Less, size = 20.dp) },
                            title = "Filters",
                            onClick = { filterMenu.value = true },
                            size = 32.dp,
                        )
                        // Clearing resets all three filters (query, agent back to
                        // AllAgentsSentinel, archived off), not just the text; the button is
                        // highlighted while filtered is true.
                        IconButton(
                            icon = { AppGlyph(AppGlyphs.More, size = 20.dp) },
                            title = "Clear search",
                            onClick = { query.value = ""; agent.value = AllAgentsSentinel; archived.value = false },
                            active = filtered,
                            size = 32.dp,
                        )
                        MenuPopup(
                            visible = filterMenu.value,
                            onDismiss = { filterMenu.value = false },
                            anchorBottomTrailing = true,
                            popupMinWidth = 200.dp,
                        ) {
                            // The sentinel entry goes first so "All agents" heads the menu;
                            // picking it sets agent back to the same value that clearing uses.
                            val agents = buildList {
                                add(AllAgentsSentinel to "All agents")
                                NativeAgents.visible.forEach { add(it.key to it.shortLabel) }
                            }
                            // On the Machine tab the rows are listed without leading glyphs.
                            val isMachine = tab.value == SearchTab.Machine
                            // Selecting a row also closes the menu, so a filter change takes one
                            // tap.
                            agents.forEach { (key, label) ->
                                MenuRow(
                                    label = label,
                                    active = agent.value == key,
                                    background = if (agent.value == key) ActiveBg else Color.Transparent,
                                    leading = {
                                        if (!isMachine) {
                                            AppGlyph(
                                                glyph = if (key == AllAgentsSentinel) AppGlyphs.Settings else AppGlyphs.AgentAgent,
                                                size = 16.dp,
                                                color = if (agent.value == key) MaterialTheme.colorScheme.onSurface else MenuTextMuted,
                                            )
                                        }
                                    },
                                    onClick = { agent.value = key; filterMenu.value = false },
                                )
                            }
                        }
                    }
                },
                singleLine = true,
            )
        }
        // Tabs appear in SearchTab declaration order.
        SegmentedControl(
            options = SearchTab.entries.map { it to it.title },
            selected = tab.value,
            onSelected = {
                tab.value = it
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Only the selected tab's pane is composed; the query and filter states live in the caller
        // and survive tab switches.
        when (tab.value) {
            SearchTab.Messages -> MessagesPane(
                client,
                query.value,
                agent.value,
                deep.value,
                { deep.value = it },
                onOpen,
            )
            // Chats have no message position to jump to, so 0L is passed as the Long argument of
            // onOpen.
            SearchTab.Chats -> ChatsPane(
                client,
                query.value,
                agent.value,
                archived.value,
                onOpenChat = { url -> onOpen(url, 0L) },
                onNewChatIn = onNewChatIn,
            )
            // This pane receives only the query; the agent and archived filters are not passed to
            // it, and sessions also open with 0L.
            SearchTab.Machine -> {
                NativeSessionsPane(
                    client,
                    query.value,
                    onSelectSession = { sid -> onOpen(sid, 0L) },
                )
            }
        }
    }
}
