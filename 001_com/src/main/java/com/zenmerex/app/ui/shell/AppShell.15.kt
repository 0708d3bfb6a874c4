package com.zenmerex.app.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.achievements.AchievementToastHost
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.LiveTalks
import com.zenmerex.app.ui.localGlassState
import com.zenmerex.app.ui.localShellWallpaper
import com.zenmerex.app.ui.games.tables.TableLinkSheet
import com.zenmerex.app.ui.update.UpdatePopup
import com.zenmerex.app.ui.video.RoundMiniHost
import com.zenmerex.app.ui.video.VideoMiniHost
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.flow.MutableStateFlow

// Content of the shell's BoxWithConstraints: the wide layout with side panel, or the
// phone layout animating between depths, followed by the shared overlay hosts.
@Composable
private fun BoxWithConstraintsScope.appShellContent222_0(
    wide: Boolean,
    systemBack: Boolean,
    atReturn: Boolean,
    past: SnapshotStateList<HistoryPage>,
    tabsFollow: Boolean,
    sectionStates: SaveableStateHolder,
    tabs: MutableState<String?>,
    paneStates: Set<String>,
    onLeave: () -> Unit,
    sessions: State<List<Session>>,
    client: HappierClient,
    assistantSettings: State<AssistantSettings?>,
    me: State<Me?>,
    panes: ChatPanes,
    pasts: Map<String, SnapshotStateList<HistoryPage>>,
    inbox: ShellInbox,
    ahead: SnapshotStateList<HistoryPage>,
    here: MutableState<HistoryPage>,
    travelling: MutableState<Boolean>,
    railPlace: MutableState<RailItem?>,
    screen: MutableState<Screen>,
    currentKey: MutableState<String?>,
    space: MutableState<Space>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    returns: SnapshotStateList<String>,
    chatOpen: MutableState<Boolean>,
    settingsStart: MutableState<Screen>,
    prefs: AppPrefs,
    panelVisible: MutableState<Boolean>,
    askedHere: MutableState<String?>,
    paneAsk: MutableIntState,
    railItem: RailItem,
    attention: Int,
    marks: Map<String, String>,
    inboxModel: InboxModel,
    inboxTab: MutableState<InboxFilter>,
    settingsSection: MutableState<Screen?>,
    registry: ChatRegistry,
    servers: Servers?,
    controllerSession: State<Session?>,
    onInvite: () -> Unit,
    profileRequests: MutableStateFlow<String?>,
    inboxCount: Int,
    names: State<Map<String, String>>,
    controller: ChatController,
    inboxFeed: InboxFeed,
    inboxFailures: InboxFailures,
    plansRequest: MutableState<SessionKey?>,
    onLogout: () -> Unit,
    historyAsks: State<Int>,
    memoryAsk: MutableState<Boolean>,
    filmToOpen: MutableState<String?>,
    gameToOpen: MutableState<String?>,
    fromMenu: MutableState<Boolean>,
    settingsAsks: MutableIntState,
    tableLink: MutableState<String?>,
) {
    if (wide) {
        // Back is taken over only when the system back gesture is enabled and there is somewhere
        // to go: a pending return or at least one page in the history.
        val canGoBack = systemBack && (atReturn || past.isNotEmpty())
        // Only plain values are keys. The state holders are read when back fires, so a change
        // inside them does not need a new lambda.
        val onBack = remember(atReturn, tabsFollow, sectionStates, tabs, paneStates, onLeave) {
            {
                appShellContent222_0_0_0(
                    atReturn, past, ahead, here, travelling, railPlace, screen, currentKey,
                    space, peopleKey, assistantKey, returns, sectionStates, onLeave, tabsFollow,
                    chatOpen, settingsStart, tabs, paneStates,
                )
            }
        }
        BackHandler(canGoBack, onBack)
        // The panel may take at most half the width, but never less than PanelNarrowest. Otherwise
        // coerceIn below would get min > max and throw on narrow windows.
        val widest = (maxWidth / 2).coerceAtLeast(PanelNarrowest)
        // The width is read from prefs once per composition lifetime. The stored width may be out
        // of range, so it is clamped where used rather than here.
        val panelWidth = remember { mutableStateOf(prefs.chatsPanelWidth.dp) }
        // For example, with maxWidth 600dp the stored width is held to PanelNarrowest..300dp.
        val sidePanelWidth = panelWidth.value.coerceIn(PanelNarrowest, widest)
        // && binds tighter than ||. Settings and Inbox always show the panel, and other screens
        // show it only when it is toggled visible and the space has a menu.
        val sidePanelShown =
            screen.value == Screen.Settings || screen.value == Screen.Inbox ||
                panelVisible.value && space.value.hasMenu
        val density = LocalDensity.current
        val sharedGlass = rememberHazeState()
        CompositionLocalProvider(
            localOpenChatBeside provides remember(tabs, sessions, client, assistantSettings, me, panes) {
                { picked: String, on: DropSide ->
                    appShellContent222_0_4_0(
                        panes, tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk,
                        peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey,
                        chatOpen, picked, on,
                    )
                }
            },
            localOpenChatTab provides remember(tabs, pasts, inbox, sessions, client, assistantSettings, me) {
                { picked: String, stay: Boolean ->
                    appShellContent222_0_5_0(
                        tabs, pasts, past, ahead, inbox, railPlace, settingsStart, screen, space,
                        askedHere, paneAsk, peopleKey, assistantKey, client, sessions, assistantSettings,
                        me, currentKey, chatOpen, here, picked, stay,
                    )
                }
            },
            localGlassState provides sharedGlass,
            localShellWallpaper provides true,
        ) {
            appShellContent222_0_6(
                railItem, attention, wide, tabsFollow, marks, sidePanelShown, prefs,
                sidePanelWidth, client, inboxModel, inboxTab, space, screen, panelVisible, railPlace,
                askedHere, paneAsk, returns, chatOpen, currentKey, peopleKey, assistantKey,
                settingsStart, settingsSection, registry, servers, controllerSession, sessions,
                assistantSettings, me, onInvite, profileRequests, inboxCount, widest, density, inbox,
                names, tabs, pasts, panes, past, ahead, here, sectionStates, paneStates, controller,
                onLeave, inboxFeed, inboxFailures, plansRequest, onLogout, historyAsks, memoryAsk,
                filmToOpen, gameToOpen, panelWidth,
            )
        }
    } else {
        // Order matters: Settings counts as Root before the general non-chat Section case. Chat
        // depth needs an open item in the current space.
        val screenKind = when {
            screen.value == Screen.Settings -> Depth.Root
            screen.value != Screen.Chat -> Depth.Section
            space.value == Space.Work && chatOpen.value -> Depth.Chat
            space.value == Space.People && peopleKey.value != null -> Depth.Chat
            space.value == Space.Assistants && assistantKey.value != null -> Depth.Chat
            else -> Depth.Root
        }
        val chatBack = screenKind == Depth.Chat
        val onChatBack = remember(tabsFollow, sectionStates, tabs, paneStates, onLeave) {
            {
                appShellContent222_0_7_0(
                    space, chatOpen, peopleKey, assistantKey, returns, sectionStates, onLeave,
                    tabsFollow, screen, currentKey, settingsStart, tabs, paneStates,
                )
            }
        }
        BackHandler(chatBack, onChatBack)
        // This is mutually exclusive with chatBack because it needs Root depth. In Work with no
        // pending return, system back is left to the platform.
        val sectionBack = screenKind == Depth.Root && screen.value == Screen.Chat &&
                (space.value != Space.Work || atReturn)
        val onSectionBack = remember(tabsFollow, sectionStates, tabs, paneStates, onLeave) {
            {
                appShellContent222_0_8_0(
                    space, returns, sectionStates, onLeave, tabsFollow, screen, chatOpen,
                    currentKey, peopleKey, assistantKey, settingsStart, tabs, paneStates,
                )
            }
        }
        BackHandler(sectionBack, onSectionBack)
        // Section always uses Space.Work and no key, so changing space under a section screen does
        // not start a new animation. Only Chat carries a key, so switching conversations animates.
        val normalized = when (screenKind) {
            Depth.Section -> PhoneView(Depth.Section, Space.Work, screen.value, null)
            Depth.Chat -> PhoneView(
                Depth.Chat, space.value, Screen.Chat,
                when (space.value) {
                    Space.People -> peopleKey.value
                    Space.Assistants -> assistantKey.value
                    Space.Work -> currentKey.value
                    else -> null
                },
                atReturn,
            )
            Depth.Root -> PhoneView(Depth.Root, space.value, screen.value, null)
        }
        // This is captured here because inside AnimatedContent the receiver is the animation
        // scope, not the constraints scope.
        val fullWidth = this@appShellContent222_0.maxWidth
        // Cleared after every view change, so the menu flag only shapes the transition it was set
        // for.
        LaunchedEffect(normalized) {
            fromMenu.value = false
        }
        AnimatedContent(
            targetState = normalized,
            transitionSpec = { appShellContent222_0_10_0(fromMenu, this) },
            label = "screen",
            contentKey = { appShellContent222_0_11_0(it) },
        ) { target ->
            appShellContent222_0_12(
                fullWidth, wide, tabsFollow, sectionStates, tabs, paneStates, onLeave, controller,
                client, prefs, screen, settingsStart, returns, space, chatOpen, currentKey, peopleKey,
                assistantKey, inboxFeed, sessions, assistantSettings, me, inboxModel, inboxFailures,
                inboxTab, registry, railPlace, askedHere, paneAsk, plansRequest, settingsSection,
                onLogout, historyAsks, profileRequests, fromMenu, marks, settingsAsks, servers,
                railItem, attention, controllerSession, panelVisible, onInvite, inboxCount, memoryAsk,
                filmToOpen, gameToOpen, this, target,
            )
        }
        UpdatePopup(
            Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 88.dp),
        )
    }
    // These hosts come after both branches, so they are drawn above either layout.
    InAppBannerHost(client = client) { threadKey ->
        appShellContent222_0_13_0(inbox, threadKey)
    }
    // The sheet exists only while a link is set. The dismiss lambda clears it, which removes the
    // sheet on the next composition.
    tableLink.value?.let { link ->
        TableLinkSheet(
            client,
            link,
            remember(tabsFollow) {
                { sessionId: String ->
                    appShellContent222_0_14_0_0(
                        tableLink, gameToOpen, space, screen, returns, chatOpen, currentKey,
                        peopleKey, assistantKey, settingsStart, tabsFollow, sessionId,
                    )
                }
            },
            remember { { tableLink.value = null } },
        )
    }
    // This is passed as a lambda, so the live talk is checked when the host asks, not when this
    // composes.
    AchievementToastHost(client = client, sessionLive = { LiveTalks.active.value != null })
    VideoMiniHost()
    RoundMiniHost()
}
