package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.apps.ConnectorsScreen
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.EmptyPage
import com.zenmerex.app.ui.games.GamesScreen
import com.zenmerex.app.ui.memory.MemoryScreen
import com.zenmerex.app.ui.movies.MoviesScreen
import com.zenmerex.app.ui.notes.NotesScreen
import com.zenmerex.app.ui.plans.PlanScheduleRequest
import com.zenmerex.app.ui.plans.PlansScreen

/**
 * Renders the full-screen page for spaces that work without a chat. The body is a when expression
 * over Space, so a new Space value fails to compile until it gets a branch here.
 */
@Composable
private fun appShellChatlessPage(
    marks: Map<Space, SpaceMark>,
    s: Space,
    client: HappierClient,
    tabsFollow: Boolean,
    sectionStates: androidx.compose.runtime.saveable.SaveableStateHolder,
    tabs: MutableState<ChatTabs>,
    paneStates: Set<String>,
    onLeave: () -> Unit,
    prefs: AppPrefs,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<kotlinx.serialization.json.JsonObject>,
    me: State<People.Profile>,
    registry: ChatRegistry,
    memoryAsk: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    panelVisible: MutableState<Boolean>,
    returns: SnapshotStateList<Return>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    settingsStart: MutableState<String>,
    filmToOpen: MutableState<Pair<FilmLinks.Link, Long>>,
    gameToOpen: MutableState<Pair<String, Long>>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: androidx.compose.runtime.MutableIntState,
    plansRequest: MutableState<PlanScheduleRequest?>,
    onSettings: (() -> Unit)? = null,
    wide: Boolean = false,
) =     when (s) {
        // Chat spaces have no chatless page.
        Space.People, Space.Assistants, Space.Work -> Unit
        // The prompt appears only when all four hold: wide layout, chat screen, Apps as the
        // current tab, and the panel shown. In every other case the full app list is drawn.
        Space.Apps -> if (wide && screen.value == Screen.Chat && space.value.tab == Space.Apps && panelVisible.value) {
            // The panel is open with nothing chosen yet: show a prompt.
            EmptyPage(Space.Apps.icon, Space.Apps.label, "Выберите приложение слева.")
        } else {
            // With no remember keys, this lambda keeps the first space and screen states it saw.
            // The settings mark is shown only when a settings action exists.
            com.zenmerex.app.ui.apps.AppsScreen(
                marks = marks,
                onSelectSpace = remember { { it -> selectSpace(space, screen, it) } },
                modifier = Modifier.fillMaxSize(),
                onSettings = onSettings,
                settingsMark = if (onSettings != null) settingsMark() else SpaceMark.none,
            )
        }
        // Each onBack is rebuilt only when one of its listed keys changes. The other states it
        // captures must stay the same objects for the shell's lifetime, or the callback will write
        // to stale ones.
        Space.Connectors -> ConnectorsScreen(
            client = client,
            modifier = Modifier.fillMaxSize(),
            onBack = remember(tabsFollow, sectionStates, tabs, paneStates, onLeave) { { backToApps(space, returns, sectionStates, onLeave, tabsFollow, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabs, paneStates) } },
        )
        // The whole pair is passed on. The page reads it on every recomposition after filmToOpen
        // changes.
        Space.Movies -> MoviesScreen(
            client = client,
            modifier = Modifier.fillMaxSize(),
            onBack = remember(tabsFollow, sectionStates, tabs, paneStates, onLeave) { { backToApps(space, returns, sectionStates, onLeave, tabsFollow, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabs, paneStates) } },
            prefs = prefs,
            // Film to open directly, if any.
            openLink = filmToOpen.value,
        )
        // Starting play with the agent leaves the games page for a chat through chatlessGameDive.
        // Like onBack, it only picks up new values for its listed keys.
        Space.Games -> GamesScreen(
            client = client,
            modifier = Modifier.fillMaxSize(),
            onBack = remember(tabsFollow, sectionStates, tabs, paneStates, onLeave) { { backToApps(space, returns, sectionStates, onLeave, tabsFollow, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabs, paneStates) } },
            openLink = gameToOpen.value,
            onPlayWithAgent = remember(tabsFollow, sessions, client, assistantSettings, me) { { given -> chatlessGameDive(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, returns, settingsStart, tabsFollow, given) } },
            prefs = prefs,
        )
        Space.Notes -> NotesScreen(
            client = client,
            modifier = Modifier.fillMaxSize(),
            onBack = remember(tabsFollow, sectionStates, tabs, paneStates, onLeave) { { backToApps(space, returns, sectionStates, onLeave, tabsFollow, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabs, paneStates) } },
        )
        // plansRequest may be null, meaning no schedule request is pending.
        Space.Plans -> PlansScreen(
            client = client,
            modifier = Modifier.fillMaxSize(),
            openRequest = plansRequest.value,
            ask = remember(tabsFollow, sessions, client, assistantSettings, me) { { task -> chatlessPlanDive(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, returns, settingsStart, tabsFollow, task) } },
            prefs = prefs,
            onBack = remember(tabsFollow, sectionStates, tabs, paneStates, onLeave) { { backToApps(space, returns, sectionStates, onLeave, tabsFollow, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabs, paneStates) } },
        )
        // Unlike the other dives, openChat is also keyed on registry, because diveTo uses it to
        // reach an existing chat by id.
        Space.Memory -> MemoryScreen(
            client = client,
            prefs = prefs,
            modifier = Modifier.fillMaxSize(),
            openChat = remember(registry, tabsFollow, sessions, client, assistantSettings, me) {
                { query, id ->
                    diveTo(registry, client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, returns, settingsStart, tabsFollow, query, id)
                }
            },
            askItem = memoryAsk,
            onBack = remember(tabsFollow, sectionStates, tabs, paneStates, onLeave) {
                {
                    backToApps(space, returns, sectionStates, onLeave, tabsFollow, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabs, paneStates)
                }
            },
        )
}
