package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.GlassAppearance
import com.zenmerex.app.ui.handoverTransition
import com.zenmerex.app.ui.sectionTransition
import com.zenmerex.app.ui.depthTransition
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlinx.coroutines.flow.MutableStateFlow

// This part of the AppShell file holds the rail content and the back, panel and chat-open
// handlers that the shell's content uses. Members used here but declared in other parts:
//   fun readSpace(spaceState: MutableState<Space>): Space
//   fun writeSpace(spaceState: MutableState<Space>, space: Space)
//   fun writeChatOpen(chatOpenState: MutableState<Boolean>, open: Boolean)
//   fun writePeopleKey(peopleKeyState: MutableState<String?>, key: String?)
//   fun writeAssistantKey(assistantKeyState: MutableState<String?>, key: String?)
//   fun readFromMenu(fromMenuState: MutableState<Boolean>): Boolean
//   @Composable fun railContentBody(...)
//   fun goBack(...)
//   fun openChat(...)
@Composable
@Suppress("LongParameterList")
private fun railContent(
    railItem: RailItem, attention: Int, wide: Boolean, tabsFollow: Boolean,
    marks: Map<String, Int>,
    showSidePanel: Boolean, prefs: AppPrefs, shownWidth: Float,
    client: HappierClient, inboxModel: InboxModel, inboxTab: MutableState<InboxTab?>,
    spaceState: MutableState<Space>,
    screenState: MutableState<PhoneScreen>,
    panelVisibleState: MutableState<String>,
    railPlaceState: MutableState<String>,
    askedHereState: MutableState<Int?>,
    paneAskState: MutableIntState,
    returns: SnapshotStateList<CallReturn>,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    settingsStartState: MutableState<PhoneScreen?>,
    settingsSectionState: MutableState<String?>,
    registry: ChatRegistry,
    servers: Servers,
    controllerSessionState: State<HappierSession?>,
    sessionsState: State<List<SessionInfo>?>,
    assistantSettingsState: State<List<String>>,
    meState: State<MePayload?>,
    onInvite: () -> Unit,
    profileRequests: MutableStateFlow<Int>, inboxCount: Int,
    widest: Float, density: Density,
    inbox: ShellInbox,
    namesState: State<Map<String, String>>,
    tabsState: MutableState<List<ChatTab>>,
    pasts: Map<String, ArrayDeque<MicroPage>>,
    panes: ChatPanes,
    past: SnapshotStateList<MicroPage>,
    ahead: SnapshotStateList<MicroPage>,
    hereState: MutableState<String?>,
    sectionStates: SaveableStateHolder,
    paneStates: Set<Int>,
    controller: ChatController,
    onLeave: () -> Unit,
    inboxFeed: InboxFeed,
    inboxFailures: InboxFailures,
    plansRequestState: MutableState<Int>,
    onLogout: () -> Unit,
    historyAsksState: State<Map<Any, List<HistoryAsk>>?>,
    memoryAsk: MutableState<HistoryAsk?>,
    filmToOpenState: MutableState<FilmRecord?>,
    gameToOpenState: MutableState<MinigameRecord?>,
    panelWidthState: MutableState<Float?>,
) = GlassAppearance(dark = LocalAppTokens.current?.dark ?: false) {
    // All state and callbacks pass through in the same order as railContentBody declares them. A
    // reordered argument of the same type would still compile but bind to the wrong state.
    railContentBody(
        railItem, attention, wide, tabsFollow, marks, showSidePanel, prefs, shownWidth,
        client, inboxModel, inboxTab, spaceState, screenState, panelVisibleState, railPlaceState,
        askedHereState, paneAskState, returns, chatOpenState, currentKeyState, peopleKeyState,
        assistantKeyState, settingsStartState, settingsSectionState, registry, servers,
        controllerSessionState, sessionsState, assistantSettingsState, meState,
        onInvite, profileRequests, inboxCount, widest, density, inbox, namesState,
        tabsState, pasts, panes, past, ahead, hereState, sectionStates, paneStates,
        controller, onLeave, inboxFeed, inboxFailures, plansRequestState, onLogout,
        historyAsksState, memoryAsk, filmToOpenState, gameToOpenState, panelWidthState,
    )
}

/**
 * Back handler that picks what to reset from the current space. The other onBack handlers always
 * reset one fixed piece of state.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod")
private fun onBackResetSpace(
    spaceState: MutableState<Space>,
    chatOpenState: MutableState<Boolean>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    returns: SnapshotStateList<CallReturn>,
    sectionStates: SaveableStateHolder,
    onLeave: () -> Unit,
    tabsFollow: Boolean,
    screenState: MutableState<PhoneScreen>,
    currentKeyState: MutableState<String?>,
    settingsStartState: MutableState<PhoneScreen?>,
    tabsState: MutableState<List<ChatTab>>,
    paneStates: Set<Int>,
) {
    // goBack gets the same state set as the other back handlers. Only the trailing block differs
    // between them.
    goBack(returns, sectionStates, onLeave, tabsFollow, spaceState, screenState, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState, settingsStartState, tabsState, paneStates) {
        // The space is read when the block runs, not when the handler is built, so the reset
        // matches the space shown at that moment.
        val s = readSpace(spaceState)
        // Each space clears only its own selection: Work closes its chat, People drops the person
        // key, and Assistants drops the assistant key. Any other space leaves the state unchanged.
        when (s) {
            Space.Work -> writeChatOpen(chatOpenState, false)
            Space.People -> writePeopleKey(peopleKeyState, null)
            Space.Assistants -> writeAssistantKey(assistantKeyState, null)
            else -> {}
        }
    }
}

/**
 * Runs goBack with a step that moves the shell between the Apps and Work spaces instead of
 * clearing a selection.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod")
private fun onBackToggleApps(
    spaceState: MutableState<Space>,
    returns: SnapshotStateList<CallReturn>,
    sectionStates: SaveableStateHolder,
    onLeave: () -> Unit,
    tabsFollow: Boolean,
    screenState: MutableState<PhoneScreen>,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    settingsStartState: MutableState<PhoneScreen?>,
    tabsState: MutableState<List<ChatTab>>,
    paneStates: Set<Int>,
) {
    goBack(returns, sectionStates, onLeave, tabsFollow, spaceState, screenState,
        chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
        settingsStartState, tabsState, paneStates) {
        // A space whose tab is Apps, other than Apps itself, goes back to Apps. Every other space,
        // including Apps, goes to Work. For example, a space under the Apps tab returns to Apps,
        // and Apps then returns to Work.
        val s = readSpace(spaceState)
        writeSpace(
            spaceState,
            if (s.tab == Space.Apps && s != Space.Apps)
                Space.Apps else Space.Work,
        )
    }
}

/**
 * A handover from the menu takes precedence over any depth comparison. Otherwise, a move between
 * views of the same depth uses the section transition. A move to a deeper or shallower view uses
 * the depth transition, passing whether the target is deeper.
 */
private fun panelTransform(fromMenuState: MutableState<Boolean>,
    scope: AnimatedContentTransitionScope<PhoneView>,
): ContentTransform = if (readFromMenu(fromMenuState)) scope.handoverTransition() else when {
    scope.initialState.depth == scope.targetState.depth -> scope.sectionTransition()
    else -> scope.depthTransition(scope.targetState.depth > scope.initialState.depth, reverse = true)
}

/**
 * Views with equal keys are treated as the same content, so switching among them does not animate.
 * Every Work chat shares one key, and every root view shares another. Other views drop their
 * preview flag from the key, so a view and its preview do not animate against each other.
 */
private fun contentKeyOf(it: PhoneView): Any = when {
    it.depth == Depth.Chat && it.space == Space.Work -> "work-chat"
    it.depth == Depth.Root -> "root"
    else -> it.copy(preview = false)
}

/**
 * Back handler that always closes the Work chat, whatever the current space.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod")
private fun onBackCloseChat(
    chatOpenState: MutableState<Boolean>,
    returns: SnapshotStateList<CallReturn>,
    sectionStates: SaveableStateHolder,
    onLeave: () -> Unit,
    tabsFollow: Boolean,
    spaceState: MutableState<Space>,
    screenState: MutableState<PhoneScreen>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    settingsStartState: MutableState<PhoneScreen?>,
    tabsState: MutableState<List<ChatTab>>,
    paneStates: Set<Int>,
) {
    goBack(
        returns, sectionStates, onLeave, tabsFollow, spaceState, screenState,
        chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
        settingsStartState, tabsState, paneStates,
    ) { writeChatOpen(chatOpenState, false) }
}

/**
 * Back handler that always clears the selected person.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod")
private fun onBackClearPeople(
    peopleKeyState: MutableState<String?>,
    returns: SnapshotStateList<CallReturn>,
    sectionStates: SaveableStateHolder,
    onLeave: () -> Unit,
    tabsFollow: Boolean,
    spaceState: MutableState<Space>,
    screenState: MutableState<PhoneScreen>,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    settingsStartState: MutableState<PhoneScreen?>,
    tabsState: MutableState<List<ChatTab>>,
    paneStates: Set<Int>,
) {
    goBack(
        returns, sectionStates, onLeave, tabsFollow, spaceState, screenState,
        chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
        settingsStartState, tabsState, paneStates,
    ) { writePeopleKey(peopleKeyState, null) }
}

/**
 * Forwards every argument unchanged to openChat. openChatFromAssistant does the same.
 */
@Suppress("LongParameterList")
private fun openChatFromPeople(
    client: HappierClient,
    sessionsState: State<List<SessionInfo>?>,
    assistantSettingsState: State<List<String>>,
    assistantKeyState: MutableState<String?>,
    screenState: MutableState<PhoneScreen>,
    spaceState: MutableState<Space>,
    railPlaceState: MutableState<String>,
    askedHereState: MutableState<Int?>,
    paneAskState: MutableIntState,
    meState: State<MePayload?>,
    peopleKeyState: MutableState<String?>,
    currentKeyState: MutableState<String?>,
    chatOpenState: MutableState<Boolean>,
    id: String,
) = openChat(client, sessionsState, assistantSettingsState, assistantKeyState,
    screenState, spaceState, railPlaceState, askedHereState, paneAskState,
    meState, peopleKeyState, currentKeyState, chatOpenState, id)


/**
 * Same reset as onBackClearAssistantFromMenu: clears the selected assistant key.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod")
private fun onBackClearAssistantFromTabs(
    assistantKeyState: MutableState<String?>,
    returns: SnapshotStateList<CallReturn>,
    sectionStates: SaveableStateHolder,
    onLeave: () -> Unit,
    tabsFollow: Boolean,
    spaceState: MutableState<Space>,
    screenState: MutableState<PhoneScreen>,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    settingsStartState: MutableState<PhoneScreen?>,
    tabsState: MutableState<List<ChatTab>>,
    paneStates: Set<Int>,
) {
    goBack(
        returns, sectionStates, onLeave, tabsFollow, spaceState, screenState,
        chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
        settingsStartState, tabsState, paneStates,
    ) { writeAssistantKey(assistantKeyState, null) }
}

/**
 * Forwards every argument unchanged to openChat, exactly like openChatFromPeople.
 */
@Suppress("LongParameterList")
private fun openChatFromAssistant(
    client: HappierClient,
    sessionsState: State<List<SessionInfo>?>,
    assistantSettingsState: State<List<String>>,
    assistantKeyState: MutableState<String?>,
    screenState: MutableState<PhoneScreen>,
    spaceState: MutableState<Space>,
    railPlaceState: MutableState<String>,
    askedHereState: MutableState<Int?>,
    paneAskState: MutableIntState,
    meState: State<MePayload?>,
    peopleKeyState: MutableState<String?>,
    currentKeyState: MutableState<String?>,
    chatOpenState: MutableState<Boolean>,
    id: String,
) = openChat(client, sessionsState, assistantSettingsState, assistantKeyState,
    screenState, spaceState, railPlaceState, askedHereState, paneAskState,
    meState, peopleKeyState, currentKeyState, chatOpenState, id)


/**
 * Same reset as onBackClearAssistantFromTabs: clears the selected assistant key.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod")
private fun onBackClearAssistantFromMenu(
    assistantKeyState: MutableState<String?>,
    returns: SnapshotStateList<CallReturn>,
    sectionStates: SaveableStateHolder,
    onLeave: () -> Unit,
    tabsFollow: Boolean,
    spaceState: MutableState<Space>,
    screenState: MutableState<PhoneScreen>,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    settingsStartState: MutableState<PhoneScreen?>,
    tabsState: MutableState<List<ChatTab>>,
    paneStates: Set<Int>,
) {
    goBack(
        returns, sectionStates, onLeave, tabsFollow, spaceState, screenState,
        chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
        settingsStartState, tabsState, paneStates,
    ) { writeAssistantKey(assistantKeyState, null) }
}

/**
 * Stores the chosen assistant id as the selected assistant key.
 */
private fun assistantKeySelected(assistantKeyState: MutableState<String?>, it: String) = writeAssistantKey(assistantKeyState, it)
