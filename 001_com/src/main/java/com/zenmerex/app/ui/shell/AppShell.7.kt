package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.LocalGlassState
import com.zenmerex.app.ui.plans.PlanScheduleRequest
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

// Chat pane with the side menu: animates the grow transition into a tab,
// wires back handling and drops keyboard focus when the menu opens.
@Composable
private fun appShellContentChatWithMenu(
    fromMenu: MutableState<Boolean>,
    chatOpen: MutableState<Boolean>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    space: MutableState<Space>,
    settingsStart: MutableState<String?>,
    screen: MutableState<Screen>,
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
    returns: SnapshotStateList<Return>,
    currentKey: MutableState<String?>,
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
    assistantSettings: State<JsonObject>,
    me: State<People.Profile>,
    onInvite: () -> Unit,
    profileRequests: MutableStateFlow<String>,
    inboxCount: Int,
    memoryAsk: MutableState<String?>,
    filmToOpen: MutableState<Pair<FilmLinks.Link, Long>?>,
    gameToOpen: MutableState<Pair<String, Long>?>,
    plansRequest: MutableState<PlanScheduleRequest?>,
    chatSpace: Space,
    fullWidth: Dp,
    chat: @Composable (() -> Unit) -> Unit,
) {
    val drawer = androidx.compose.material3.rememberDrawerState(
        androidx.compose.material3.DrawerValue.Closed,
    )
    val menuScope = rememberCoroutineScope()
    val growTo = remember { mutableStateOf<RootTab?>(null) }
    // Starts at 0. The 0.001 visibility threshold lets the spring count as finished once it is
    // within 0.001 of its target.
    val grow = remember { Animatable(0f, 0.001f) }
    val tab = growTo.value
    // Reruns whenever growTo changes. A null value returns at once, so only a chosen tab starts
    // the grow.
    LaunchedEffect(tab) {
        val target = growTo.value ?: return@LaunchedEffect
        // The switch happens only after the spring settles. Damping ratio 1 is critically damped,
        // so the value never overshoots 1. If growTo changes mid-animation, this effect is
        // cancelled and the old target's changes never apply.
        grow.animateTo(1f, spring(dampingRatio = 1f, stiffness = 500f))
        // Set before space and screen change, so the new section can see it arrived from the menu.
        fromMenu.value = true
        // Leaving the departing space resets its section.
        when (chatSpace) {
            Space.Work -> chatOpen.value = false
            Space.People -> peopleKey.value = null
            Space.Assistants -> assistantKey.value = null
            else -> Unit
        }
        space.value = target.space
        if (target.settings) {
            settingsStart.value = null
        }
        // Only a settings target clears settingsStart; a chat target leaves it untouched.
        screen.value = if (target.settings) Screen.Settings else Screen.Chat
    }
    // Back closes the menu; not armed while a tab is growing.
    BackHandler(enabled = drawer.isOpen && growTo.value == null) {
        // close() suspends, so it runs in the remembered scope rather than the back callback.
        menuScope.launch { drawer.close() }
    }
    // Opening the menu drops focus and the keyboard.
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // Keyed on targetValue, so it fires as soon as opening starts (drag or animation), not after
    // the menu settles.
    LaunchedEffect(drawer.targetValue) {
        if (drawer.targetValue == DrawerValue.Open) {
            focus.clearFocus(true)
            // The controller can be null where no software keyboard is available.
            keyboard?.hide()
        }
    }
    val glassState = rememberHazeState()
    // Remembered so one lock instance survives recomposition and is shared below through
    // LocalSideMenuLock.
    val sideLock = remember { SideMenuLock() }
    CompositionLocalProvider(LocalGlassState provides glassState, LocalSideMenuLock provides sideLock) {
    chatWithMenuContent(sideLock, drawer, growTo, grow, fullWidth, chatSpace, menuScope, marks, sectionStates, prefs, client, tabsFollow, tabs, paneStates, onLeave, onLogout, historyAsks, settingsAsks, screen, settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey, registry, servers, wide, railItem, attention, controllerSession, railPlace, askedHere, paneAsk, panelVisible, sessions, assistantSettings, me, onInvite, profileRequests, inboxCount, memoryAsk, filmToOpen, gameToOpen, plansRequest, chat)
    }
}
