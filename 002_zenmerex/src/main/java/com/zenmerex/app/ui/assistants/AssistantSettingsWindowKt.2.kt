package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.common.Dialog
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.memory.LocalMemoryNav
import com.zenmerex.app.ui.memory.MemoryNav
import com.zenmerex.app.ui.settings.rememberAppSearchEntries

// Resolves a chat controller for an assistant session when none is passed in
private val LocalAssistantChats: ProvidableCompositionLocal<((String) -> ChatController)?> =
    compositionLocalOf { null }

@Composable
fun AssistantSettingsWindow(
    client: HappierClient, a: Assistants.Assistant, prefs: AppPrefs,
    controller: ChatController? /* open chat, or null */,
    startPage: AssistantPage? = null /* start deep */,
    // When entered via Edit from the chat, preset the "should ask the assistant to edit this" flag
    editCharacter: Boolean = false,
    // Open another app from the settings
    onOpenApp: ((String) -> Unit)? = null,
    // Open this window directly on this rights group's place
    rightsGroup: String? = null,
    onDismiss: () -> Unit,
) {
    // Reuse the open chat, else resolve one for this session
    val chat: ChatController? = controller ?: LocalAssistantChats.current?.invoke(a.session.id)
    // Destinations for the settings search
    val searchEntries = rememberAppSearchEntries(prefs)
    // Reading the prefs version recomposes the window on prefs changes
    val prefsVersion by prefs.version.collectAsState()
    // The bare read is what subscribes this composition to prefs.version; without it the delegate
    // is never read and prefs changes do not recompose the window.
    prefsVersion
    // Saveable state stores the page by name and is keyed on the session id, so it survives
    // recreation but resets when another assistant is shown.
    val page = rememberSaveable(a.session.id) { mutableStateOf(startPage?.name) }
    val query = rememberSaveable(a.session.id) { mutableStateOf("") }
    val searching = rememberSaveable(a.session.id) { mutableStateOf(false) }
    // Plain remember, so these dialogs start closed again after recreation.
    val restartOpen = remember(a.session.id) { mutableStateOf(false) }
    val avatarOpen = remember(a.session.id) { mutableStateOf(false) }
    val layout = remember { WindowShape() }
    val state = rememberAssistantSettingsState(client, a)
    // Place-rights navigation: starts on the group's place when a rights group is given, else at home
    val rights = remember(a.session.id, rightsGroup) {
        val destination = if (rightsGroup != null) {
            RightsDestination.Place(AssistantWindows.groupPlace(rightsGroup))
        } else {
            RightsDestination.Home
        }
        RightsNavigation(destination)
    }
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val machines = client.machines.collectAsState()
    // Falls back to the passed session until the client's map holds this id.
    val session = sessions[a.session.id] ?: a.session
    // Re-derive the assistant from the latest session and account settings
    val cur = settings?.let { Assistants.of(session, it) } ?: a.copy(session = session)
    // A machine missing from the map counts as offline.
    val online = machines.value[session.machineId]?.active == true
    // Preset the edit-character request once per assistant
    remember(a.session.id) {
        state.askCharacter = editCharacter
        true
    }
    val openPage: (AssistantPage) -> Unit = remember(page, rights) { { next -> assistantSettingsWindowOpenPage(rights, page, next) } }
    // Wrap the outer memory navigation so it can be handled from this window
    val outerNav = LocalMemoryNav.current
    val nav = remember(outerNav) {
        // Without an outer memory navigation, no memory links are handled here.
        if (outerNav == null) null
        else MemoryNav(
            { q -> assistantSettingsWindowOpenPerson(state, onDismiss, outerNav, q) },
            { q, id -> assistantSettingsWindowOpenMemory(state, onDismiss, outerNav, q, id) },
        )
    }
    // Keyed on every captured value so the back handler never acts on stale state.
    val openBack = remember(layout, rights, startPage, state, onDismiss, query, searching, page) {
        { assistantSettingsWindowBack(layout, rights, startPage, state, onDismiss, query, searching, page) }
    }
    Dialog(openBack, fullScreenDialogProperties()) {
        AssistantSettingsContent(
            restartOpen, nav, client, state, cur, avatarOpen, layout, a, searchEntries, page, query,
            openPage, session, online, machines, searching, onOpenApp, onDismiss, rights, startPage, prefs, chat,
        )
    }
}
