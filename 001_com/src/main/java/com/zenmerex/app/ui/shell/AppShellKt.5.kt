package com.zenmerex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.LocalGlassState
import com.zenmerex.app.ui.LocalOnGlassPanel
import com.zenmerex.app.ui.LocalPanelColor
import com.zenmerex.app.ui.UnderBars
import com.zenmerex.app.ui.glassHere
import com.zenmerex.app.ui.pageBackground
import com.zenmerex.app.ui.media.NowPlayingStrip
import com.zenmerex.app.ui.plans.PlanScheduleRequest
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

// one space page: the playback strip on top, then the space tabs and the page body under the bars
@Composable
private fun SpacePageContent(
    marks: Map<Space, SpaceMark>,
    sectionStates: SaveableStateHolder,
    prefs: AppPrefs,
    client: HappierClient,
    tabsFollow: Boolean,
    tabs: MutableState<ChatTabs>,
    paneStates: Set<String>,
    onLeave: () -> Unit,
    onLogout: () -> Unit,
    historyAsks: State<Int>,
    settingsAsks: MutableIntState,
    screen: MutableState<Screen>,
    settingsStart: MutableState<String>,
    returns: SnapshotStateList<Return>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    registry: ChatRegistry,
    servers: Servers,
    wide: Boolean,
    railItem: RailItem,
    attention: Int,
    controllerSession: State<String>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    panelVisible: MutableState<Boolean>,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject?>,
    me: State<People.Profile?>,
    onInvite: () -> Unit,
    profileRequests: MutableStateFlow<String?>,
    inboxCount: Int,
    memoryAsk: MutableState<String?>,
    filmToOpen: MutableState<Pair<FilmLinks.Link, Long>?>,
    gameToOpen: MutableState<Pair<String, Long>?>,
    plansRequest: MutableState<PlanScheduleRequest?>,
    tab: RootTab,
    onTab: (Space) -> Unit,
    onSettings: () -> Unit,
    afterPick: () -> Unit,
    inMenu: Boolean,
) {
    Column(Modifier.fillMaxSize().then(Modifier.pageBackground())) {
        // Reading the playback state here recomposes the page when playback starts or stops;
        // the body only learns whether something is playing, not what.
        val playing = NowPlaying.state.collectAsState().value != null
        // The strip takes the status bar padding itself, so the bars and body below it start
        // under both the status bar and the strip.
        NowPlayingStrip(
            Modifier
                .background(MaterialTheme.colorScheme.surface)
                .statusBarsPadding(),
        )
        // weight(1f) gives the bars and body whatever height the strip leaves.
        UnderBars(
            Modifier.weight(1f).fillMaxWidth(),
            topBar = { SpaceTabs(tab, onTab, marks) },
        ) {
            // All arguments are positional and several share a type (the String states, the
            // nullable request states), so a swap here still compiles. The order must follow
            // SpacePageBody's own parameter list, which differs from this function's.
            SpacePageBody(
                playing, tab, inMenu, afterPick, onSettings, sectionStates, prefs, client, tabsFollow,
                tabs, paneStates, onLeave, onLogout, historyAsks, settingsAsks, screen, settingsStart,
                returns, space, chatOpen, currentKey, peopleKey, assistantKey, registry, servers, wide,
                railItem, attention, controllerSession, railPlace, askedHere, paneAsk, panelVisible,
                sessions, assistantSettings, me, onInvite, profileRequests, inboxCount, marks, memoryAsk,
                filmToOpen, gameToOpen, plansRequest,
            )
        }
    }
}

/**
 * Reads the theme's surface color, so it can only be called during composition.
 */
@Composable
internal fun listGlass(): ListGlass = ListGlass(MaterialTheme.colorScheme.surface, 0.6f)

/**
 * Chooses how the page gets its glass: inside the menu it draws on the surface color, outside
 * it gets its own haze state. afterPick defaults to a no-op and inMenu to false.
 */
@Composable
private fun SpacePage(
    marks: Map<Space, SpaceMark>,
    sectionStates: SaveableStateHolder,
    prefs: AppPrefs,
    client: HappierClient,
    tabsFollow: Boolean,
    tabs: MutableState<ChatTabs>,
    paneStates: Set<String>,
    onLeave: () -> Unit,
    onLogout: () -> Unit,
    historyAsks: State<Int>,
    settingsAsks: MutableIntState,
    screen: MutableState<Screen>,
    settingsStart: MutableState<String>,
    returns: SnapshotStateList<Return>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    registry: ChatRegistry,
    servers: Servers,
    wide: Boolean,
    railItem: RailItem,
    attention: Int,
    controllerSession: State<String>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    panelVisible: MutableState<Boolean>,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject?>,
    me: State<People.Profile?>,
    onInvite: () -> Unit,
    profileRequests: MutableStateFlow<String?>,
    inboxCount: Int,
    memoryAsk: MutableState<String?>,
    filmToOpen: MutableState<Pair<FilmLinks.Link, Long>?>,
    gameToOpen: MutableState<Pair<String, Long>?>,
    plansRequest: MutableState<PlanScheduleRequest?>,
    tab: RootTab,
    onTab: (Space) -> Unit,
    onSettings: () -> Unit,
    afterPick: () -> Unit = {},
    inMenu: Boolean = false,
) {
    val list = tab.list
    // The two branches call different composables, so if inMenu changes at the same call site
    // the page content is recreated. The haze state below is then dropped and remembered
    // afresh.
    if (inMenu) {
        // inside the menu the page sits on the surface color; list tabs keep the glass if it is shown here
        CompositionLocalProvider(
            LocalOnGlassPanel provides (if (list) glassHere() else false),
            LocalPanelColor provides MaterialTheme.colorScheme.surface,
        ) {
            SpacePageContent(
                marks, sectionStates, prefs, client, tabsFollow, tabs, paneStates, onLeave, onLogout,
                historyAsks, settingsAsks, screen, settingsStart, returns, space, chatOpen, currentKey,
                peopleKey, assistantKey, registry, servers, wide, railItem, attention, controllerSession,
                railPlace, askedHere, paneAsk, panelVisible, sessions, assistantSettings, me, onInvite,
                profileRequests, inboxCount, memoryAsk, filmToOpen, gameToOpen, plansRequest,
                tab, onTab, onSettings, afterPick, inMenu,
            )
        }
        // The menu path never provides LocalGlassState, so its content sees whatever value the
        // caller provided.
        return
    }
    // outside the menu list tabs get their own haze glass state
    val glassState = rememberHazeState()
    // The haze state is remembered even for non-list tabs, so switching between list and
    // non-list tabs reuses it. Non-list tabs see null and get no glass.
    CompositionLocalProvider(LocalGlassState provides (if (list) glassState else null)) {
        // Positional like the body call, with list and the tab callbacks first. This order
        // must match GlassSpacePage's signature, not this function's.
        GlassSpacePage(
            list, tab, onTab, onSettings, afterPick, inMenu, marks, sectionStates, prefs, client,
            tabsFollow, tabs, paneStates, onLeave, onLogout, historyAsks, settingsAsks, screen,
            settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey, registry,
            servers, wide, railItem, attention, controllerSession, railPlace, askedHere, paneAsk,
            panelVisible, sessions, assistantSettings, me, onInvite, profileRequests, inboxCount,
            memoryAsk, filmToOpen, gameToOpen, plansRequest,
        )
    }
}

