package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler

/**
 * Full-screen search over chats and messages, with Chats/Messages tabs and filters
 * (agent, deep message search, archived chats).
 */
@Composable
fun SearchScreen(
    client: HappierClient,
    onBack: () -> Unit,
    onOpen: (rootId: String, scrollToLocalId: Long?) -> Unit,
    onNewChatIn: ((dir: String, query: String) -> Unit)? = null,
    initialTab: SearchTab? = SearchTab.Messages,
) {
    BackHandler(onBack = onBack)
    var query by rememberSaveable { mutableStateOf("") }
    // initialTab only seeds the first composition; the saved tab wins afterwards, even if the
    // argument changes.
    var tab by rememberSaveable { mutableStateOf(initialTab) }
    // Filter state.
    var agent by rememberSaveable { mutableStateOf<String?>(null) }  // null = any agent
    var deep by rememberSaveable { mutableStateOf(false) }
    var archived by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the menu starts closed again after the state is restored.
    var appliedMenuOpen by remember { mutableStateOf(false) }
    // Only filters that apply to the current tab are counted: deep counts on Messages, archived on
    // Chats. For example, with an agent picked, deep on and the Chats tab open, the count is 1.
    val appliedFiltersCount = (if (agent != null) 1 else 0) +
        (if (tab == SearchTab.Messages && deep) 1 else 0) +
        (if (tab == SearchTab.Chats && archived) 1 else 0)
    val hasAppliedFilters = appliedFiltersCount > 0
    val focusRequester = remember { FocusRequester() }
    // Focus the query field once when the screen opens.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not attached to a focusable node yet, so a
        // failure here is ignored rather than crashing the screen.
        runCatching { focusRequester.requestFocus() }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {    }
}
