package com.zenmerex.app.ui.assistants

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.SettingsSearchField
import com.zenmerex.app.ui.common.SettingsSearchResults
import com.zenmerex.app.ui.common.depthTransition

// Page bar buttons, the assistant pages and the search view of the assistant settings window.
// The state accessors used here are declared alongside the window:
// private fun queryValue(query: MutableState<String>): String
// private fun setQuery(query: MutableState<String>, s: String)
// private fun isSearching(searching: MutableState<Boolean>): Boolean
// private fun setSearching(searching: MutableState<Boolean>, z: Boolean)
// private fun setRestartOpen(restartOpen: MutableState<Boolean>, z: Boolean)
// private fun setAvatarOpen(avatarOpen: MutableState<Boolean>, z: Boolean)
@Composable
private fun RowScope.PageBarDismissButton(state: AssistantSettingsState, onDismiss: () -> Unit) {
    // Closing is blocked while the settings are busy
    IconButton(onClick = { if (!state.busy) onDismiss() }) {
        Icon(Icons.Outlined.Close, null)
    }
}

@Composable
private fun RowScope.PageBarSearchButton(searching: MutableState<Boolean>) {
    // Hidden while search is active; the field's own close action clears the query and ends the
    // search.
    if (!isSearching(searching)) {
        CircleButton(
            Icons.Outlined.Search,
            "Поиск в настройках",
            onClick = { setSearching(searching, true) },
        )
    }
}

@Composable
private fun ColumnScope.AssistantSettingsContent(
    client: HappierClient, current: Assistants.Assistant?, prefs: AppPrefs,
    chat: ChatController, state: AssistantSettingsState, online: Boolean,
    query: MutableState<String>, searching: MutableState<Boolean>, found: List<SearchHit>,
    openPage: (AssistantPage) -> Unit, restartOpen: MutableState<Boolean>,
    onOpenApp: (String) -> Unit, onDismiss: () -> Unit,
    avatarOpen: MutableState<Boolean>,
) {
    // While searching, the search view replaces the overview entirely.
    if (isSearching(searching)) {
        SettingsSearchField(
            queryValue(query),
            { setQuery(query, it) },
            Modifier.padding(vertical = 6.dp),
            queryValue(query).isEmpty(),
            { setQuery(query, ""); setSearching(searching, false) },
        )
        // An empty query shows only the field; results appear once something is typed.
        if (queryValue(query).isNotEmpty()) {
            SettingsSearchResults(
                found,
                remember(openPage, searching, query, restartOpen, onOpenApp, onDismiss, state) {
                    searchResultHandler(openPage, state, onOpenApp, onDismiss, restartOpen, query, searching)
                },
            )
        }
    } else {
        AssistantOverview(
            client, current, prefs, chat, state, online,
            openPage,
            { setAvatarOpen(avatarOpen, true) },
            { setRestartOpen(restartOpen, true) },
        )
    }
}

/**
 * Passes true when moving to a page and false when the target is null, so entering and leaving a
 * page get opposite transitions.
 */
private fun AnimatedContentTransitionScope<AssistantPage?>.contentDepthTransition(): ContentTransform =
    depthTransition(targetState != null)

@Composable
private fun ColumnScope.AssistantSettingsPage(
    page: AssistantPage,
    client: HappierClient,
    current: Assistants.Assistant?,
    prefs: AppPrefs,
    chat: ChatController,
    state: AssistantSettingsState,
    online: Boolean,
    openPage: (AssistantPage) -> Unit,
    avatarOpen: MutableState<Boolean>,
    assistant: Assistants.Assistant
) {
    // Only the main page receives `current`; every other page is built from `assistant`.
    if (page == AssistantPage.Main) {
        // The last lambda opens the avatar dialog by raising the shared avatarOpen flag.
        AssistantMain(client, current, prefs, chat, state, online, openPage, {
            setAvatarOpen(avatarOpen, true)
        })
    } else {
        AssistantPageContent(client, assistant, prefs, chat, page, state, openPage)
    }
}
