package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.GlassAppearance
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The chat pane, handed a remembered action that opens the menu drawer. */
@Composable
private fun chatWithMenuChat(chat: @Composable ((() -> Unit)?) -> Unit, menuScope: CoroutineScope, drawer: DrawerState) {
    // Keyed on menuScope and drawer, so chat gets the same lambda instance across recompositions
    // as long as neither changes. A fresh lambda each time would compare unequal and count as a
    // changed argument. open() suspends, hence the launch in menuScope. The action passed here is
    // never null, although chat accepts null.
    chat(remember<() -> Unit>(menuScope, drawer) { { menuScope.launch { drawer.open() } } })
}

/** The menu drawer around the chat; swiping is off while a side is growing or the side menu is locked. */
@Composable
private fun chatWithMenuDrawer(sideLock: SideMenuLock, drawer: DrawerState, growTo: MutableState<RootTab?>, grow: Animatable<Float, *>, fullWidth: Float, chatSpace: Space, menuScope: CoroutineScope, marks: Map<Space, Offset>, sectionStates: SaveableStateHolder, prefs: AppPrefs, client: HappierClient, tabsFollow: Boolean, tabs: MutableState<RootTab>, paneStates: Set<Space>, onLeave: () -> Unit, onLogout: () -> Unit, historyAsks: State<Int>, settingsAsks: MutableIntState, screen: MutableState<Screen>, settingsStart: MutableState<String?>, returns: SnapshotStateList<Space>, space: MutableState<Space>, chatOpen: MutableState<Boolean>, currentKey: MutableState<String?>, peopleKey: MutableState<String?>, assistantKey: MutableState<String?>, registry: ChatRegistry, servers: Servers, wide: Boolean, railItem: RailItem, attention: Int, controllerSession: State<Session?>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState, panelVisible: MutableState<Boolean>, sessions: State<List<Session>?>, assistantSettings: State<AssistantSettings>, me: State<Profile?>, onInvite: () -> Unit, profileRequests: MutableStateFlow<Int>, inboxCount: Int, memoryAsk: MutableState<Int>, filmToOpen: MutableState<String?>, gameToOpen: MutableState<String?>, plansRequest: MutableState<Int>, chat: @Composable ((() -> Unit)?) -> Unit) {
    // Swiping works only while chatWithMenuTab gives null for growTo and the side menu is
    // unlocked. This only affects gestures. The chat's menu action calls drawer.open() directly,
    // so it still opens the drawer while swiping is off.
    val gesturesEnabled = chatWithMenuTab(growTo) == null && !sideLock.locked
    // One DrawerState is shared by the drawer, its content and the chat's open action, so they all
    // act on the same drawer.
    ModalNavigationDrawer(
        drawerContent = {
            chatWithMenuDrawerContent(grow, fullWidth, growTo, chatSpace, menuScope, drawer, marks, sectionStates, prefs, client, tabsFollow, tabs, paneStates, onLeave, onLogout, historyAsks, settingsAsks, screen, settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey, registry, servers, wide, railItem, attention, controllerSession, railPlace, askedHere, paneAsk, panelVisible, sessions, assistantSettings, me, onInvite, profileRequests, inboxCount, memoryAsk, filmToOpen, gameToOpen, plansRequest)
        },
        drawerState = drawer,
        gesturesEnabled = gesturesEnabled,
    ) {
        // The chat fills the area behind the drawer and gets the remembered open action as its
        // menu handler.
        chatWithMenuChat(chat, menuScope, drawer)
    }
}

/** The chat with its menu drawer, in the glass appearance of the current theme. */
@Composable
private fun chatWithMenu(sideLock: SideMenuLock, drawer: DrawerState, growTo: MutableState<RootTab?>, grow: Animatable<Float, *>, fullWidth: Float, chatSpace: Space, menuScope: CoroutineScope, marks: Map<Space, Offset>, sectionStates: SaveableStateHolder, prefs: AppPrefs, client: HappierClient, tabsFollow: Boolean, tabs: MutableState<RootTab>, paneStates: Set<Space>, onLeave: () -> Unit, onLogout: () -> Unit, historyAsks: State<Int>, settingsAsks: MutableIntState, screen: MutableState<Screen>, settingsStart: MutableState<String?>, returns: SnapshotStateList<Space>, space: MutableState<Space>, chatOpen: MutableState<Boolean>, currentKey: MutableState<String?>, peopleKey: MutableState<String?>, assistantKey: MutableState<String?>, registry: ChatRegistry, servers: Servers, wide: Boolean, railItem: RailItem, attention: Int, controllerSession: State<Session?>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState, panelVisible: MutableState<Boolean>, sessions: State<List<Session>?>, assistantSettings: State<AssistantSettings>, me: State<Profile?>, onInvite: () -> Unit, profileRequests: MutableStateFlow<Int>, inboxCount: Int, memoryAsk: MutableState<Int>, filmToOpen: MutableState<String?>, gameToOpen: MutableState<String?>, plansRequest: MutableState<Int>, chat: @Composable ((() -> Unit)?) -> Unit) {
    // With no tokens provided, LocalAppTokens.current is null and the glass appearance falls back
    // to light (dark = false).
    GlassAppearance(LocalAppTokens.current?.dark ?: false) {
        // Passes every argument on unchanged, so the glass appearance wraps both the drawer
        // content and the chat.
        chatWithMenuDrawer(sideLock, drawer, growTo, grow, fullWidth, chatSpace, menuScope, marks, sectionStates, prefs, client, tabsFollow, tabs, paneStates, onLeave, onLogout, historyAsks, settingsAsks, screen, settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey, registry, servers, wide, railItem, attention, controllerSession, railPlace, askedHere, paneAsk, panelVisible, sessions, assistantSettings, me, onInvite, profileRequests, inboxCount, memoryAsk, filmToOpen, gameToOpen, plansRequest, chat)
    }
}

/** Back from the content; the trailing action returns to the chat screen and clears the settings page. */
private fun contentOnBack(screen: MutableState<Screen>, settingsStart: MutableState<String?>, returns: SnapshotStateList<Space>, sectionStates: SaveableStateHolder, onLeave: () -> Unit, tabsFollow: Boolean, space: MutableState<Space>, chatOpen: MutableState<Boolean>, currentKey: MutableState<String?>, peopleKey: MutableState<String?>, assistantKey: MutableState<String?>, tabs: MutableState<RootTab>, paneStates: Set<Space>) {
    // goBack decides when the trailing action runs; this function only fixes what it does. It
    // first sets the screen to Chat, then clears settingsStart to null, so no settings page stays
    // set once back on the chat.
    goBack(returns, sectionStates, onLeave, tabsFollow, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabs, paneStates) { contentSetScreen(screen, Screen.Chat); contentSetSettingsStart(settingsStart, null) }
}

/// Opens the conversation with the given session id.
private fun openChatSession(sid: String, client: HappierClient, sessions: State<List<Session>?>, assistantSettings: State<AssistantSettings>, assistantKey: MutableState<String?>, screen: MutableState<Screen>, space: MutableState<Space>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState, me: State<Profile?>, peopleKey: MutableState<String?>, currentKey: MutableState<String?>, chatOpen: MutableState<Boolean>) = openChat(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, sid)

/// Jumps, then opens the conversation with the given session id.
private fun contentJumpToSession(client: HappierClient, sessions: State<List<Session>?>, assistantSettings: State<AssistantSettings>, assistantKey: MutableState<String?>, screen: MutableState<Screen>, space: MutableState<Space>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState, me: State<Profile?>, peopleKey: MutableState<String?>, currentKey: MutableState<String?>, chatOpen: MutableState<Boolean>, returns: SnapshotStateList<Space>, settingsStart: MutableState<String?>, tabsFollow: Boolean, sid: String) = jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) { openChatSession(sid, client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen) }

/// Shows the Settings screen starting at [page].
private fun contentOpenSettingsPage(page: String?, settingsStart: MutableState<String?>, screen: MutableState<Screen>, space: MutableState<Space>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState) { contentSetSettingsStart(settingsStart, page); show(screen, space, railPlace, askedHere, paneAsk, Screen.Settings) }

/// Jumps, then shows the Settings screen starting at [page].
private fun contentJumpToPage(settingsStart: MutableState<String?>, screen: MutableState<Screen>, space: MutableState<Space>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState, returns: SnapshotStateList<Space>, chatOpen: MutableState<Boolean>, currentKey: MutableState<String?>, peopleKey: MutableState<String?>, assistantKey: MutableState<String?>, tabsFollow: Boolean, page: String?) = jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) { contentOpenSettingsPage(page, settingsStart, screen, space, railPlace, askedHere, paneAsk) }

/// Starts a new chat at [path] on the machine [machineId].
private fun contentNewChat(machineId: String, path: String, registry: ChatRegistry, currentKey: MutableState<String?>, screen: MutableState<Screen>, space: MutableState<Space>, chatOpen: MutableState<Boolean>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState) = newChatIn(registry, currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, machineId, path)

/// Jumps, then starts a new chat at [path] on the machine [machineId].
private fun contentJumpToNewChat(registry: ChatRegistry, currentKey: MutableState<String?>, screen: MutableState<Screen>, space: MutableState<Space>, chatOpen: MutableState<Boolean>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState, returns: SnapshotStateList<Space>, peopleKey: MutableState<String?>, assistantKey: MutableState<String?>, settingsStart: MutableState<String?>, tabsFollow: Boolean, machineId: String, path: String) = jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) { contentNewChat(machineId, path, registry, currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk) }

/// Opens the existing work chat with the given session id.
private fun contentOpenWorkChat(sid: String, currentKey: MutableState<String?>, screen: MutableState<Screen>, space: MutableState<Space>, chatOpen: MutableState<Boolean>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState) = openWorkChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, sid)

/// Jumps, then opens the existing work chat with the given session id.
private fun contentJumpToWorkChat(currentKey: MutableState<String?>, screen: MutableState<Screen>, space: MutableState<Space>, chatOpen: MutableState<Boolean>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState, returns: SnapshotStateList<Space>, peopleKey: MutableState<String?>, assistantKey: MutableState<String?>, settingsStart: MutableState<String?>, tabsFollow: Boolean, sid: String) = jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) { contentOpenWorkChat(sid, currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk) }

/**
 * Forwards to newChatIn exactly as contentNewChat does, with the same arguments in the same order,
 * so both start the chat at path on machineId the same way.
 */
private fun contentNewChatAlt(machineId: String, path: String, registry: ChatRegistry, currentKey: MutableState<String?>, screen: MutableState<Screen>, space: MutableState<Space>, chatOpen: MutableState<Boolean>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState) = newChatIn(registry, currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, machineId, path)

/// Jumps, then starts a new chat at [path] on the machine [machineId].
private fun contentJumpToNewChatAlt(registry: ChatRegistry, currentKey: MutableState<String?>, screen: MutableState<Screen>, space: MutableState<Space>, chatOpen: MutableState<Boolean>, railPlace: MutableState<String?>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState, returns: SnapshotStateList<Space>, peopleKey: MutableState<String?>, assistantKey: MutableState<String?>, settingsStart: MutableState<String?>, tabsFollow: Boolean, machineId: String, path: String) = jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) { contentNewChatAlt(machineId, path, registry, currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk) }
