package com.zenmerex.app.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import kotlin.math.sign
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Body of a space page: a full-size box that consumes the navigation-bar inset (and, while
 * playing, the status-bar inset too), holding the tab's content behind an animated switch
 * between the settings tab and the space root.
 */
@Composable
private fun spacePageBody(
    playing: Boolean,
    tab: RootTab,
    inMenu: Boolean,
    afterPick: () -> Unit,
    onSettings: () -> Unit,
    marks: Map<String, Int>,
    sectionStates: SaveableStateHolder,
    prefs: AppPrefs,
    client: HappierClient,
    machineFollowsTabs: Boolean,
    machineTabs: MutableState<Map<String, RootTab>>,
    dimmed: Set<String>,
    onExitPlaying: () -> Unit,
    onLogout: () -> Unit,
    openSettingsAsk: State<Int>,
    settingsAskToken: MutableIntState,
    screen: MutableState<Screen>,
    settingsStart: MutableState<String?>,
    returnStack: SnapshotStateList<Screen>,
    space: MutableState<String?>,
    chatSessionId: MutableState<String?>,
    currentSession: MutableState<String?>,
    peopleSessionId: MutableState<String?>,
    assistantSessionId: MutableState<String?>,
    registry: ChatRegistry,
    servers: Servers,
    wide: Boolean,
    railItem: RailItem,
    attention: Int,
    controllerSession: State<String>,
    railPlace: MutableState<RailPlace>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    panelVisible: MutableState<Boolean>,
    sessions: State<List<SessionEntry>>,
    assistantSettings: State<Settings?>,
    me: State<AuthAccount?>,
    openFriends: () -> Unit,
    profileRequests: MutableStateFlow<String?>,
    inboxCount: Int,
    memoryAsk: MutableState<String?>,
    filmToOpen: MutableState<FilmLinks?>,
    gameToOpen: MutableState<GameLinks?>,
    plansRequest: MutableState<Int>,
) {
    // Consuming the navigation-bar inset here means descendants that pad by window insets won't
    // add that space a second time. The status-bar inset is consumed only while playing, so
    // otherwise the tab content still reserves room for the status bar.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .consumeWindowInsets(WindowInsets.navigationBars)
                .then(
                    if (playing) Modifier.consumeWindowInsets(WindowInsets.statusBars)
                    else Modifier,
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The slide direction follows the tab order. Moving to a higher index gives cmp = 1: the
        // new tab enters from the right and the old one leaves to the left. Moving to a lower
        // index gives -1 and mirrors this. Equal indexes give 0, which leaves a fade alone. The
        // fade-in lasts 180 ms and the fade-out 150 ms. Because contentKey is the index, two tabs
        // with the same index count as the same content. Switching between them recomposes in
        // place rather than running this transition.
        AnimatedContent(
            targetState = tab,
            transitionSpec = {
                val cmp =
                    (targetState.index() - initialState.index()).sign
                (slideInHorizontally { it * cmp } + fadeIn(tween(180)))
                    .togetherWith(slideOutHorizontally { -it * cmp } + fadeOut(tween(150)))
            },
            label = "space",
            contentKey = { it.index() },
        ) { target ->
            when {
                // The settings check comes first, so a tab flagged as settings never reaches
                // SpaceRoot, whatever its space is. Both calls pass every argument by position,
                // and many neighbouring parameters share a type, such as the MutableState<String?>
                // session holders. A swapped pair would still compile, so the order has to match
                // each callee's parameter list exactly. Note that the two calls already order
                // client and prefs differently. Each branch receives the inverse of inMenu as a
                // flag.
                target.settings ->
                    SettingsTab(
                        sectionStates,
                        prefs,
                        client,
                        machineFollowsTabs,
                        machineTabs,
                        dimmed,
                        onExitPlaying,
                        onLogout,
                        openSettingsAsk,
                        settingsAskToken,
                        screen,
                        settingsStart,
                        returnStack,
                        space,
                        chatSessionId,
                        currentSession,
                        peopleSessionId,
                        assistantSessionId,
                        !inMenu,
                    )
                else ->
                    SpaceRoot(
                        sectionStates,
                        client,
                        prefs,
                        registry,
                        servers,
                        wide,
                        machineFollowsTabs,
                        railItem,
                        attention,
                        controllerSession,
                        screen,
                        space,
                        currentSession,
                        chatSessionId,
                        railPlace,
                        askedHere,
                        paneAsk,
                        panelVisible,
                        returnStack,
                        peopleSessionId,
                        assistantSessionId,
                        settingsStart,
                        sessions,
                        assistantSettings,
                        me,
                        openFriends,
                        profileRequests,
                        inboxCount,
                        marks,
                        machineTabs,
                        dimmed,
                        onExitPlaying,
                        memoryAsk,
                        filmToOpen,
                        gameToOpen,
                        plansRequest,
                        target.space,
                        afterPick,
                        !inMenu,
                        onSettings,
                    )
            }
        }
    }
}

/** Content slot of a space page: lays out the page for [tab]. */
@Composable
private fun spacePageSlot(
    tab: RootTab,
    onTab: (RootTab) -> Unit,
    onSettings: () -> Unit,
    afterPick: () -> Unit,
    inMenu: Boolean,
    marks: Map<String, Int>,
    sectionStates: SaveableStateHolder,
    prefs: AppPrefs,
    client: HappierClient,
    machineFollowsTabs: Boolean,
    machineTabs: MutableState<Map<String, RootTab>>,
    dimmed: Set<String>,
    onExitPlaying: () -> Unit,
    onLogout: () -> Unit,
    openSettingsAsk: State<Int>,
    settingsAskToken: MutableIntState,
    screen: MutableState<Screen>,
    settingsStart: MutableState<String?>,
    returnStack: SnapshotStateList<Screen>,
    space: MutableState<String?>,
    chatSessionId: MutableState<String?>,
    currentSession: MutableState<String?>,
    peopleSessionId: MutableState<String?>,
    assistantSessionId: MutableState<String?>,
    registry: ChatRegistry,
    servers: Servers,
    wide: Boolean,
    railItem: RailItem,
    attention: Int,
    controllerSession: State<String>,
    railPlace: MutableState<RailPlace>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    panelVisible: MutableState<Boolean>,
    sessions: State<List<SessionEntry>>,
    assistantSettings: State<Settings?>,
    me: State<AuthAccount?>,
    openFriends: () -> Unit,
    profileRequests: MutableStateFlow<String?>,
    inboxCount: Int,
    memoryAsk: MutableState<String?>,
    filmToOpen: MutableState<FilmLinks?>,
    gameToOpen: MutableState<GameLinks?>,
    plansRequest: MutableState<Int>,
) {
    // The arguments are positional and ordered to match SpacePageContent, not this function's own
    // parameters. Here tab, onTab, onSettings, afterPick and inMenu go last. Reordering either
    // list without the other can silently swap values of the same type, such as the several
    // MutableState<String?> or State holders.
    SpacePageContent(
        marks,
        sectionStates,
        prefs,
        client,
        machineFollowsTabs,
        machineTabs,
        dimmed,
        onExitPlaying,
        onLogout,
        openSettingsAsk,
        settingsAskToken,
        screen,
        settingsStart,
        returnStack,
        space,
        chatSessionId,
        currentSession,
        peopleSessionId,
        assistantSessionId,
        registry,
        servers,
        wide,
        railItem,
        attention,
        controllerSession,
        railPlace,
        askedHere,
        paneAsk,
        panelVisible,
        sessions,
        assistantSettings,
        me,
        openFriends,
        profileRequests,
        inboxCount,
        memoryAsk,
        filmToOpen,
        gameToOpen,
        plansRequest,
        tab,
        onTab,
        onSettings,
        afterPick,
        inMenu,
    )
}
