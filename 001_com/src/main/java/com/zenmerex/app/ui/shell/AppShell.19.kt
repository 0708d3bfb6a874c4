package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.ChatWallpaper
import com.zenmerex.app.ui.GlassAppearance
import com.zenmerex.app.ui.GlassPanel
import com.zenmerex.app.ui.glassSource
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlinx.coroutines.flow.MutableStateFlow

// Shows the space page content on a full-size list-glass panel.
@Composable
private fun SpacePage(
    list: Boolean,
    tab: RootTab,
    onTab: (RootTab) -> Unit,
    onSettings: () -> Unit,
    afterPick: () -> Unit,
    inMenu: Boolean,
    marks: ChatActionMap,
    sectionStates: SaveableStateHolder,
    prefs: AppPrefs,
    client: HappierClient,
    tabsFollow: Boolean,
    tabs: MutableState<List<RootTab>>,
    paneStates: Set<SpaceKind>,
    onLeave: () -> Unit,
    onLogout: () -> Unit,
    historyAsks: State<Int>,
    settingsAsks: MutableIntState,
    screen: MutableState<Screen>,
    settingsStart: MutableState<SettingsSection>,
    returns: SnapshotStateList<RootTab>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<User?>,
    peopleKey: MutableState<User?>,
    assistantKey: MutableState<Boolean>,
    registry: ChatRegistry,
    servers: Servers,
    wide: Boolean,
    railItem: RailItem,
    attention: Int,
    controllerSession: State<Session?>,
    railPlace: MutableState<ChatChrome?>,
    askedHere: MutableState<String?>,
    paneAsk: MutableIntState,
    panelVisible: MutableState<Boolean>,
    sessions: State<List<Session>>,
    assistantSettings: State<EaSettings?>,
    me: State<String?>,
    onInvite: () -> Unit,
    profileRequests: MutableStateFlow<WorkspaceInviteSentEventPayload?>,
    inboxCount: Int,
    memoryAsk: MutableState<Memory?>,
    filmToOpen: MutableState<Movie?>,
    gameToOpen: MutableState<String?>,
    plansRequest: MutableState<String?>,
) {
    // Held as a composable lambda so it can be handed to the panel's content slot; nothing renders
    // until page() is called inside GlassPanel.
    val page = @Composable {
        SpacePageContent(
            marks = marks,
            sectionStates = sectionStates,
            prefs = prefs,
            client = client,
            tabsFollow = tabsFollow,
            tabs = tabs,
            paneStates = paneStates,
            onLeave = onLeave,
            onLogout = onLogout,
            historyAsks = historyAsks,
            settingsAsks = settingsAsks,
            screen = screen,
            settingsStart = settingsStart,
            returns = returns,
            space = space,
            chatOpen = chatOpen,
            currentKey = currentKey,
            peopleKey = peopleKey,
            assistantKey = assistantKey,
            registry = registry,
            servers = servers,
            wide = wide,
            railItem = railItem,
            attention = attention,
            controllerSession = controllerSession,
            railPlace = railPlace,
            askedHere = askedHere,
            paneAsk = paneAsk,
            panelVisible = panelVisible,
            sessions = sessions,
            assistantSettings = assistantSettings,
            me = me,
            onInvite = onInvite,
            profileRequests = profileRequests,
            inboxCount = inboxCount,
            memoryAsk = memoryAsk,
            filmToOpen = filmToOpen,
            gameToOpen = gameToOpen,
            plansRequest = plansRequest,
            tab = tab,
            onTab = onTab,
            onSettings = onSettings,
            afterPick = afterPick,
            inMenu = inMenu,
        )
    }
    // When no app tokens are provided, the light appearance is used.
    GlassAppearance(isDark = LocalAppTokens.current?.dark ?: false) {
        // The box fills the screen, so the wallpaper's matchParentSize covers the whole page
        // behind the panel.
        Box(modifier = Modifier.fillMaxSize()) {
            // In list mode the chat wallpaper fills the box as the glass source.
            if (list) ChatWallpaper(modifier = Modifier.matchParentSize().glassSource(0f))
            val lg = listGlass()
            // The list flag that adds the wallpaper is also passed to the panel, so the panel and
            // its glass source always switch together.
            GlassPanel(Modifier.fillMaxSize(), lg.color, list, lg.minOpacity, true) {
                page()
            }
        }
    }
}

// Sets the grow target to the picked space unless one is already pending.
private fun growToPicked(growTo: MutableState<RootTab?>, picked: Space) {
    // Only the first pick is kept: while a target is pending, later picks are ignored until
    // something resets it to null.
    if (growTo.value == null) growTo.value = RootTab(picked)
}

// Sets the grow target to the chat space as a tab unless one is already pending.
private fun growToChatSpace(chatSpace: Space, growTo: MutableState<RootTab?>) {
    // The same first-wins rule as growToPicked applies, but the chat space is always wrapped with
    // isTab = true.
    if (growTo.value == null) growTo.value = RootTab(chatSpace, isTab = true)
}
