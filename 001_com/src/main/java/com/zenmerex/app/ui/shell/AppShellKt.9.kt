package com.zenmerex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantsPlaceholder
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.ChatScreen
import com.zenmerex.app.ui.people.PeopleChat
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Renders one pane's route. shown selects the content, and page switches on the page layout.
 */
@Composable
private fun PaneView(
    page: Boolean,
    shown: String,
    client: HappierClient,
    prefs: AppPrefs,
    sessions: State<*>,
    assistantSettings: State<*>,
    me: State<*>,
    controller: ChatController,
    leaf: PaneLeaf,
    tabs: MutableState<ChatTabs>,
    tabsFollow: Boolean,
    tabId: Int,
    sectionStates: SaveableStateHolder,
    paneStates: Set<*>,
    onLeave: () -> Unit,
    screen: MutableState<Screen>,
    settingsStart: MutableState<String?>,
    returns: SnapshotStateList<*>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String?>,
    peopleKey: MutableState<String?>,
    assistantKey: MutableState<String?>,
    inboxFeed: InboxFeed,
    inboxModel: InboxModel,
    inboxFailures: InboxFailures,
    inboxTab: MutableState<String?>,
    registry: ChatRegistry,
    railPlace: MutableState<*>,
    askedHere: MutableState<*>,
    paneAsk: MutableIntState,
    plansRequest: MutableState<*>,
    settingsSection: MutableState<*>,
    onLogout: () -> Unit,
    historyAsks: State<*>,
    marks: Map<*, *>,
    memoryAsk: MutableState<*>,
    panelVisible: MutableState<Boolean>,
    filmToOpen: MutableState<String?>,
    gameToOpen: MutableState<String?>,
    profileRequests: MutableStateFlow<*>,
) {
    // Page routes sit on the theme background, centred and capped at 1040dp wide.
    Box(
        Modifier
            .fillMaxSize()
            .then(if (page) Modifier.background(MaterialTheme.colorScheme.background) else Modifier),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxSize, so on a page the fill stops at 1040dp; otherwise the
        // box takes the whole pane.
        Box(
            Modifier
                .then(if (page) Modifier.widthIn(max = 1040.dp) else Modifier)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Routes starting with "@" are fixed pages; "@assistants" and "@people" show
            // placeholders. Only "@inbox" passes isActive, and it is true only while the shell's
            // screen is Inbox.
            when (shown) {
                "@assistants" -> AssistantsPlaceholder()
                "@people" -> PeoplePlaceholder()
                "@folders" -> appShellContentContent(tabsFollow, sectionStates, tabs, paneStates, onLeave, controller, client, prefs, screen, settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey, inboxFeed, sessions, assistantSettings, me, inboxModel, inboxFailures, inboxTab, registry, railPlace, askedHere, paneAsk, plansRequest, settingsSection, onLogout, historyAsks, Screen.Folders, null, launch = null)
                "@search" -> appShellContentContent(tabsFollow, sectionStates, tabs, paneStates, onLeave, controller, client, prefs, screen, settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey, inboxFeed, sessions, assistantSettings, me, inboxModel, inboxFailures, inboxTab, registry, railPlace, askedHere, paneAsk, plansRequest, settingsSection, onLogout, historyAsks, Screen.Search, null, launch = null)
                "@inbox" -> appShellContentContent(tabsFollow, sectionStates, tabs, paneStates, onLeave, controller, client, prefs, screen, settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey, inboxFeed, sessions, assistantSettings, me, inboxModel, inboxFailures, inboxTab, registry, railPlace, askedHere, paneAsk, plansRequest, settingsSection, onLogout, historyAsks, Screen.Inbox, null, launch = null, isActive = screen.value == Screen.Inbox)
                "@settings" -> appShellContentContent(tabsFollow, sectionStates, tabs, paneStates, onLeave, controller, client, prefs, screen, settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey, inboxFeed, sessions, assistantSettings, me, inboxModel, inboxFailures, inboxTab, registry, railPlace, askedHere, paneAsk, plansRequest, settingsSection, onLogout, historyAsks, Screen.Settings, null, launch = null)
                // Tab pages that need no chat; any other route is a chat shown by its space.
                else -> TabPages.spaceOf(shown)?.let {
                    // spaceOf returns non-null only for chatless tab pages. inPane = true renders
                    // them inside this pane rather than as a full screen.
                    appShellContentChatlessPage(marks, client, tabsFollow, sectionStates, tabs, paneStates, onLeave, prefs, sessions, assistantSettings, me, registry, memoryAsk, screen, space, panelVisible, returns, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, filmToOpen, gameToOpen, railPlace, askedHere, paneAsk, plansRequest, it, inPane = true)
                } ?: when (appShellContentSpaceOf(client, sessions, assistantSettings, me, peopleKey, assistantKey, shown)) {
                    // The callback is rebuilt only when sessions, client, assistantSettings or me
                    // change. It opens the session through the shell, not within this pane.
                    Space.People -> PeopleChat(
                        client, shown, null, prefs = prefs,
                        onNavigateToSource = remember(sessions, client, assistantSettings, me) {
                            { sid: String -> appShellContentOpenSession(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, sid) }
                        },
                    )
                    // A route whose space is Assistants can still be a people chat, which is
                    // rendered as such rather than as an agent chat.
                    Space.Assistants -> if (appShellContentIsPeopleChat(client, sessions, shown)) {
                        PeopleChat(
                            client, shown, null, prefs = prefs,
                            onNavigateToSource = remember(sessions, client, assistantSettings, me) {
                                { sid: String -> appShellContentOpenSession(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, sid) }
                            },
                        )
                    } else {
                        // The callback trims the key and stores null for a blank value, so
                        // assistantKey never holds an empty or whitespace-only key.
                        appShellContentAgentChat(profileRequests, sessions, client, assistantSettings, me, registry, assistantKey, screen, space, railPlace, askedHere, paneAsk, peopleKey, prefs, tabsFollow, returns, chatOpen, currentKey, settingsStart, shown, null, remember { { r: String -> assistantKey.value = r.trim().ifBlank { null } } })
                    }
                    else -> {
                        // The current chat reuses the shell's controller; other sessions get one from the registry.
                        val ctl = if (shown == currentKey.value) controller else remember(shown) {
                            // The literal route "new" starts a fresh chat. remember(shown) keeps
                            // the same controller across recompositions until the route changes.
                            if (shown == "new") registry.newChat() else registry.forSession(shown)
                        }
                        // Keying on the controller discards ChatScreen's remembered state whenever
                        // the pane switches controller, so nothing from the previous chat carries
                        // over.
                        key(ctl) {
                            ChatScreen(
                                client = client,
                                controller = ctl,
                                prefs = prefs,
                                toolHost = null,
                                // From the focused pane this jumps the shell; from another pane it rebinds that pane.
                                onNavigateToSource = remember(leaf, tabs, tabsFollow, tabId) {
                                    { sid: String ->
                                        if (leaf.id == tabs.value.activeTab.panes.focused) {
                                            // Focus is read from tabs.value when the callback
                                            // runs, not when it was built, so a later focus change
                                            // is honoured.
                                            appShellContentJump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) { currentKey.value = sid }
                                        } else {
                                            // Only this pane's leaf in tab tabId is rebound; other
                                            // panes and tabs keep their chats.
                                            tabs.value = tabs.value.updateTab(tabId) { panes -> panes.withChat(leaf.id, sid) }
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
