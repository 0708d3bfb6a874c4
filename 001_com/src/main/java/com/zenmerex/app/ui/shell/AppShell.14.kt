package com.zenmerex.app.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shows one phone view, clipped to its bounds: a section page, a chat with its
 * menu, or the root space page, depending on the view's depth.
 */
@Composable
private fun paneContent(
    fullWidth: Float,
    wide: Boolean,
    tabsFollow: Boolean,
    sectionStates: SaveableStateHolder,
    tabs: MutableState<Set<String>>,
    paneStates: Set<String>,
    onLeave: () -> Unit,
    controller: ChatController,
    client: HappierClient,
    prefs: AppPrefs,
    screen: MutableState<Screen>,
    settingsStart: MutableState<SettingsSection?>,
    returns: SnapshotStateList<ShellReturn>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String?>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    inboxFeed: InboxFeed,
    sessions: State<List<SessionFull>>,
    assistantSettings: State<SessionResponse?>,
    me: State<AccountSummary?>,
    inboxModel: InboxModel,
    inboxFailures: InboxFailures,
    inboxTab: MutableState<InboxTab>,
    registry: ChatRegistry,
    railPlace: MutableState<RailPlace?>,
    askedHere: MutableState<Int?>,
    paneAsk: MutableIntState,
    plansRequest: MutableState<Int>,
    settingsSection: MutableState<SettingsSection?>,
    onLogout: () -> Unit,
    historyAsks: State<Int>,
    profileRequests: MutableStateFlow<Int>,
    fromMenu: MutableState<Boolean>,
    marks: Map<String, SessionMark>,
    settingsAsks: MutableIntState,
    servers: Servers,
    railItem: RailItem,
    attention: Int,
    controllerSession: State<Session?>,
    panelVisible: MutableState<Boolean>,
    onInvite: () -> Unit,
    inboxCount: Int,
    memoryAsk: MutableState<Int>,
    filmToOpen: MutableState<String?>,
    gameToOpen: MutableState<Pair<String, Long>?>,
    animatedScope: AnimatedContentScope,
    phone: PhoneView,
) {
    // Clipped so content moving in or out of this pane during a transition does not draw over the
    // views next to it.
    Box(Modifier.fillMaxSize().clipToBounds()) {
        when (phone.depth) {
            // The section page gets an opaque theme background so nothing drawn underneath shows
            // through it.
            Depth.Section -> Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
            ) { Content(tabsFollow, sectionStates, tabs, paneStates, onLeave, controller, client, prefs, screen, settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey, inboxFeed, sessions, assistantSettings, me, inboxModel, inboxFailures, inboxTab, registry, railPlace, askedHere, paneAsk, plansRequest, settingsSection, onLogout, historyAsks, phone.screen, null) }

            // ChatWithMenu supplies the back action, and chatPane receives it as its back
            // argument.
            Depth.Chat -> ChatWithMenu(fromMenu, chatOpen, peopleKey, assistantKey, space, settingsStart, screen, marks, sectionStates, prefs, client, tabsFollow, tabs, paneStates, onLeave, onLogout, historyAsks, settingsAsks, returns, currentKey, registry, servers, wide, railItem, attention, controllerSession, railPlace, askedHere, paneAsk, panelVisible, sessions, assistantSettings, me, onInvite, profileRequests, inboxCount, memoryAsk, filmToOpen, gameToOpen, plansRequest, phone.space, fullWidth) { back -> chatPane(phone, tabsFollow, sectionStates, tabs, paneStates, onLeave, chatOpen, returns, space, screen, currentKey, peopleKey, assistantKey, settingsStart, controller, client, prefs, inboxFeed, sessions, assistantSettings, me, inboxModel, inboxFailures, inboxTab, registry, railPlace, askedHere, paneAsk, plansRequest, settingsSection, onLogout, historyAsks, profileRequests, back = back) }

            Depth.Root -> {
                // The settings flag is true only when this phone view's screen is Screen.Settings.
                val tab = RootTab(phone.space, phone.screen == Screen.Settings)
                // Remembered with no keys, so it keeps the space and screen holders from the first
                // composition of this branch.
                val openTab = remember { SpaceTabNav(space = space, screen = screen) }
                // Rebuilt only when wide or tabsFollow change, since those are plain values
                // captured in the lambda; the other captured arguments are state holders read only
                // when it runs.
                val railSettings = remember(wide, tabsFollow) { { onRail(wide, screen, space, panelVisible, railPlace, askedHere, paneAsk, returns, tabsFollow, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, RailItem.Settings) } }
                SpacePage(marks, sectionStates, prefs, client, tabsFollow, tabs, paneStates, onLeave, onLogout, historyAsks, settingsAsks, screen, settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey, registry, servers, wide, railItem, attention, controllerSession, railPlace, askedHere, paneAsk, panelVisible, sessions, assistantSettings, me, onInvite, profileRequests, inboxCount, memoryAsk, filmToOpen, gameToOpen, plansRequest, tab, openTab, railSettings)
            }
        }
    }
}

/** Opens the given session from the inbox. */
private fun openInboxSession(inbox: ShellInbox, sid: String) {
    // Set before openSession, so anything reacting to the new session id already reads fromOutside
    // as false.
    inbox.fromOutside.value = false
    inbox.openSession.value = sid
}

/** Clears the table link and jumps to the game with the given id. */
private fun openById(
    tableLink: MutableState<String?>,
    gameToOpen: MutableState<Pair<String, Long>?>,
    space: MutableState<Space>,
    screen: MutableState<Screen>,
    returns: SnapshotStateList<ShellReturn>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String?>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    settingsStart: MutableState<SettingsSection?>,
    tabsFollow: Boolean,
    id: String,
) {
    // Cleared before the jump, so the link no longer holds a value once the game is shown.
    tableLink.value = null
    // showGame runs inside jump, which also receives the return stack, the chat keys and the
    // settings start.
    jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) { showGame(gameToOpen, space, screen, id) }
}
