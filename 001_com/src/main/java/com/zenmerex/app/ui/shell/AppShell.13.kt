package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.people.PeopleChat
import kotlinx.coroutines.flow.MutableStateFlow

// Renders the pane for the space the current view is in.
@Composable
private fun AppShellSection(
    at: PhoneView,
    tabsFollow: Boolean,
    sectionStates: SaveableStateHolder,
    tabs: MutableState<*>,
    paneStates: Set<*>,
    onLeave: () -> Unit,
    chatOpen: MutableState<*>,
    returns: SnapshotStateList<*>,
    space: MutableState<*>,
    screen: MutableState<*>,
    currentKey: MutableState<*>,
    peopleKey: MutableState<*>,
    assistantKey: MutableState<*>,
    settingsStart: MutableState<*>,
    controller: ChatController,
    client: HappierClient,
    prefs: AppPrefs,
    inboxFeed: InboxFeed,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<*>,
    me: State<*>,
    inboxModel: InboxModel,
    inboxFailures: InboxFailures,
    inboxTab: MutableState<*>,
    registry: ChatRegistry,
    railPlace: MutableState<*>,
    askedHere: MutableState<*>,
    paneAsk: MutableIntState,
    plansRequest: MutableState<*>,
    settingsSection: MutableState<*>,
    onLogout: () -> Unit,
    historyAsks: State<*>,
    profileRequests: MutableStateFlow<*>,
    openMenu: () -> Unit
) {
    // behindChat only decides whether onList is passed on, and every branch receives the same null
    // or openMenu value.
    val behindChat = at.back
    // A view with a back action shows no menu button.
    val onList: (() -> Unit)? = if (behindChat) null else openMenu
    // Any space other than these three falls through to the else branch and draws nothing here.
    when (at.space) {
        Space.People -> {
            val p = at.chat
            // With no chat selected, the People space draws nothing, and there is no list fallback
            // in this branch.
            if (p != null) {
                // The third argument opens the people chat pane. onContinue forwards its argument,
                // along with the shared selection state, to selectPeopleChat.
                PeopleChat(
                    client,
                    p,
                    { openPeopleChatPane(peopleKey, returns, sectionStates, onLeave, tabsFollow, space, screen, chatOpen, currentKey, assistantKey, settingsStart, tabs, paneStates) },
                    onList = onList,
                    prefs = prefs,
                    onContinue = {
                        selectPeopleChat(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, it)
                    }
                )
            }
        }
        Space.Assistants -> {
            // A null chat in the Assistants space also leaves the pane empty.
            at.chat?.let { id ->
                if (isPeopleChat(client, sessions, id)) {
                    // A chat id in the Assistants space can still be a people chat, as checked by
                    // isPeopleChat against sessions. It then gets the people view, but its pane
                    // and continue actions go through the assistant-side helpers rather than the
                    // people ones.
                    PeopleChat(
                        client,
                        id,
                        { openAssistantChatPane(assistantKey, returns, sectionStates, onLeave, tabsFollow, space, screen, chatOpen, currentKey, peopleKey, settingsStart, tabs, paneStates) },
                        onList = onList,
                        prefs = prefs,
                        onContinue = {
                            selectAssistantChat(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, it)
                        }
                    )
                } else AgentChat(
                    profileRequests,
                    sessions,
                    client,
                    assistantSettings,
                    me,
                    registry,
                    assistantKey,
                    screen,
                    space,
                    railPlace,
                    askedHere,
                    paneAsk,
                    peopleKey,
                    prefs,
                    tabsFollow,
                    returns,
                    chatOpen,
                    currentKey,
                    settingsStart,
                    id,
                    { openAgentChatPane(assistantKey, returns, sectionStates, onLeave, tabsFollow, space, screen, chatOpen, currentKey, peopleKey, settingsStart, tabs, paneStates) },
                    { setAssistantKey(assistantKey, it) },
                    onList
                )
            }
        }
        // The Work space always renders Content with view fixed to Screen.Chat, whatever at holds.
        // Its chat action reopens the work pane.
        Space.Work -> Content(
            tabsFollow = tabsFollow,
            sectionStates = sectionStates,
            tabs = tabs,
            paneStates = paneStates,
            onLeave = onLeave,
            controller = controller,
            client = client,
            prefs = prefs,
            screen = screen,
            settingsStart = settingsStart,
            returns = returns,
            space = space,
            chatOpen = chatOpen,
            currentKey = currentKey,
            peopleKey = peopleKey,
            assistantKey = assistantKey,
            feed = inboxFeed,
            sessions = sessions,
            assistantSettings = assistantSettings,
            me = me,
            model = inboxModel,
            failures = inboxFailures,
            itemsTab = inboxTab,
            registry = registry,
            railPlace = railPlace,
            askedHere = askedHere,
            paneAsk = paneAsk,
            plansRequest = plansRequest,
            settingsSection = settingsSection,
            onLogout = onLogout,
            historyAsks = historyAsks,
            view = Screen.Chat,
            onChat = { openWorkPane(chatOpen, returns, sectionStates, onLeave, tabsFollow, space, screen, currentKey, peopleKey, assistantKey, settingsStart, tabs, paneStates) },
            onList = onList
        )
        else -> Unit
    }
}
