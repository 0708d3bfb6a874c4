package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.LaunchConfig
import com.zenmerex.app.ui.screenPart
import kotlinx.coroutines.flow.MutableStateFlow

// Lays the whole shell out in a full-size, capturable BoxWithConstraints.
@Composable
private fun appShellContentLambda222(
    wide: Boolean,
    systemBack: Boolean,
    atReturn: Boolean,
    past: SnapshotStateList<Any?>,
    tabsFollow: Boolean,
    sectionStates: SaveableStateHolder,
    tabsDelegate: MutableState<Any?>,
    paneStates: Set<Any?>,
    onLeave: () -> Unit,
    sessionsDelegate: State<Any?>,
    client: HappierClient,
    assistantSettingsDelegate: State<Any?>,
    meDelegate: State<Any?>,
    panes: ChatPanes,
    pasts: Map<Any?, Any?>,
    inbox: ShellInbox,
    ahead: SnapshotStateList<Any?>,
    hereDelegate: MutableState<Any?>,
    travellingDelegate: MutableState<Any?>,
    railPlaceDelegate: MutableState<String>,
    screenDelegate: MutableState<Screen>,
    currentKeyDelegate: MutableState<String?>,
    spaceDelegate: MutableState<Any?>,
    peopleKeyDelegate: MutableState<String?>,
    assistantKeyDelegate: MutableState<String?>,
    returns: SnapshotStateList<Any?>,
    chatOpenDelegate: MutableState<Boolean>,
    settingsStartDelegate: MutableState<String>,
    prefs: AppPrefs,
    panelVisibleDelegate: MutableState<Boolean>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
    railItem: RailItem,
    attention: Int,
    marks: Map<Any?, Any?>,
    inboxModel: InboxModel,
    inboxTab: MutableState<Any?>,
    settingsSectionDelegate: MutableState<Any?>,
    registry: ChatRegistry,
    servers: Servers,
    controllerSessionDelegate: State<Any?>,
    onInvite: () -> Unit,
    profileRequests: MutableStateFlow<Any?>,
    inboxCount: Int,
    namesDelegate: State<Any?>,
    controller: ChatController,
    inboxFeed: InboxFeed,
    inboxFailures: InboxFailures,
    plansRequestDelegate: MutableState<Any?>,
    onLogout: () -> Unit,
    historyAsksDelegate: State<Any?>,
    memoryAsk: MutableState<Any?>,
    filmToOpenDelegate: MutableState<Any?>,
    gameToOpenDelegate: MutableState<Any?>,
    fromMenuDelegate: MutableState<Any?>,
    settingsAsksDelegate: MutableIntState,
    tableLinkDelegate: MutableState<Any?>,
) {
    // The BoxWithConstraints scope is handed to the body as its last argument, so the body can
    // read the available width and height from inside this box.
    BoxWithConstraints(Modifier.fillMaxSize().screenPart()) {
        appShellContentLambda222Body(
            wide,
            systemBack,
            atReturn,
            past,
            tabsFollow,
            sectionStates,
            tabsDelegate,
            paneStates,
            onLeave,
            sessionsDelegate,
            client,
            assistantSettingsDelegate,
            meDelegate,
            panes,
            pasts,
            inbox,
            ahead,
            hereDelegate,
            travellingDelegate,
            railPlaceDelegate,
            screenDelegate,
            currentKeyDelegate,
            spaceDelegate,
            peopleKeyDelegate,
            assistantKeyDelegate,
            returns,
            chatOpenDelegate,
            settingsStartDelegate,
            prefs,
            panelVisibleDelegate,
            askedHereDelegate,
            paneAskDelegate,
            railItem,
            attention,
            marks,
            inboxModel,
            inboxTab,
            settingsSectionDelegate,
            registry,
            servers,
            controllerSessionDelegate,
            onInvite,
            profileRequests,
            inboxCount,
            namesDelegate,
            controller,
            inboxFeed,
            inboxFailures,
            plansRequestDelegate,
            onLogout,
            historyAsksDelegate,
            memoryAsk,
            filmToOpenDelegate,
            gameToOpenDelegate,
            fromMenuDelegate,
            settingsAsksDelegate,
            tableLinkDelegate,
            this,
        )
    }
}

/**
 * Each update takes the current panes as it and returns the panes to keep. Here that is the result
 * of focusing the pane with this id.
 */
private fun focusPaneUpdate(id: Int, it: ChatPanes): ChatPanes {
    return it.focus(id)
}

/**
 * Dropping a chat onto a pane splits that pane on the given side and puts the chat in the new
 * part.
 */
private fun dropChatUpdate(paneId: Int, side: DropSide, chat: String, it: ChatPanes): ChatPanes {
    return it.split(paneId, side, chat)
}

/**
 * Returns the panes with this pane closed.
 */
private fun closePaneUpdate(id: Int, it: ChatPanes): ChatPanes {
    return it.close(id)
}

// Points the next new chat at the chosen machine and folder.
private fun newChatInUpdate(machineId: String, path: String, it: LaunchConfig): LaunchConfig {
    // copy changes only machineId and path. Every other launch setting is carried over unchanged.
    return it.copy(machineId = machineId, path = path)
}

/**
 * True only for an entry whose tab id t is this tab, whose leaf l is the tab's focused pane, and
 * whose value p the keep test rejects. For example, with tab.id 3 and focused pane 2, the entry
 * (3, 2, "a") gives true when keep("a") is false, while (3, 1, "a") or (4, 2, "a") always give
 * false.
 */
private fun forgetHereKeep(tab: ChatTab, keep: (String) -> Boolean, t: Int, l: Int, p: String): Boolean {
    return t == tab.id && l == tab.panes.focused && !keep(p)
}

/**
 * As a filter this drops every entry equal to left, not just the first or last one, so repeated
 * entries for the same place all go at once.
 */
private fun goBackFilter(left: String, it: String): Boolean {
    return it != left
}

private fun diveToOpen(
    sid: String,
    client: HappierClient,
    sessionsDelegate: State<Any?>,
    assistantSettingsDelegate: State<Any?>,
    assistantKeyDelegate: MutableState<String?>,
    screenDelegate: MutableState<Screen>,
    spaceDelegate: MutableState<Any?>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
    meDelegate: State<Any?>,
    peopleKeyDelegate: MutableState<String?>,
    currentKeyDelegate: MutableState<String?>,
    chatOpenDelegate: MutableState<Boolean>,
) {
    // sid moves from the first argument here to the last argument of appShellContentOpenChat.
    appShellContentOpenChat(
        client,
        sessionsDelegate,
        assistantSettingsDelegate,
        assistantKeyDelegate,
        screenDelegate,
        spaceDelegate,
        railPlaceDelegate,
        askedHereDelegate,
        paneAskDelegate,
        meDelegate,
        peopleKeyDelegate,
        currentKeyDelegate,
        chatOpenDelegate,
        sid,
    )
}

/**
 * Showing a leaf's tab comes down to focusing that leaf by its id.
 */
private fun showTabOfUpdate(leaf: PaneLeaf, it: ChatPanes): ChatPanes {
    return it.focus(leaf.id)
}

private fun chatsPickWork(
    afterPick: () -> Unit,
    currentKeyDelegate: MutableState<String?>,
    screenDelegate: MutableState<Screen>,
    spaceDelegate: MutableState<Any?>,
    chatOpenDelegate: MutableState<Boolean>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
    id: String,
) {
    // The work chat id is passed last, after all the state it updates.
    appShellContentOpenWorkChat(
        currentKeyDelegate,
        screenDelegate,
        spaceDelegate,
        chatOpenDelegate,
        railPlaceDelegate,
        askedHereDelegate,
        paneAskDelegate,
        id,
    )
    // afterPick runs only after the work chat has been opened, so it sees the state already
    // switched. Moving it above the open call would reverse that.
    afterPick()
}

private fun chatsNewChat(
    afterPick: () -> Unit,
    currentKeyDelegate: MutableState<String?>,
    screenDelegate: MutableState<Screen>,
    spaceDelegate: MutableState<Any?>,
    chatOpenDelegate: MutableState<Boolean>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
) {
    appShellContentNewChat(
        currentKeyDelegate,
        screenDelegate,
        spaceDelegate,
        chatOpenDelegate,
        railPlaceDelegate,
        askedHereDelegate,
        paneAskDelegate,
    )
    // Same order as for a picked chat: the new chat opens first, then afterPick runs.
    afterPick()
}

private fun chatsNewChatIn(
    afterPick: () -> Unit,
    registry: ChatRegistry,
    currentKeyDelegate: MutableState<String?>,
    screenDelegate: MutableState<Screen>,
    spaceDelegate: MutableState<Any?>,
    chatOpenDelegate: MutableState<Boolean>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
    machineId: String,
    path: String,
) {
    appShellContentNewChatIn(
        registry,
        currentKeyDelegate,
        screenDelegate,
        spaceDelegate,
        chatOpenDelegate,
        railPlaceDelegate,
        askedHereDelegate,
        paneAskDelegate,
        machineId,
        path,
    )
    // Same order as for a picked chat: the new chat opens in the given machine and path, then
    // afterPick runs.
    afterPick()
}

private fun peopleListOpenPeople(
    client: HappierClient,
    sessionsDelegate: State<Any?>,
    assistantSettingsDelegate: State<Any?>,
    meDelegate: State<Any?>,
    assistantKeyDelegate: MutableState<String?>,
    screenDelegate: MutableState<Screen>,
    spaceDelegate: MutableState<Any?>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
    peopleKeyDelegate: MutableState<String?>,
    it: String,
) {
    // Opening from the people list and from the assistants list goes through the same
    // appShellContentOpenPeopleChat call.
    appShellContentOpenPeopleChat(
        client,
        sessionsDelegate,
        assistantSettingsDelegate,
        meDelegate,
        assistantKeyDelegate,
        screenDelegate,
        spaceDelegate,
        railPlaceDelegate,
        askedHereDelegate,
        paneAskDelegate,
        peopleKeyDelegate,
        it,
    )
}

private fun peopleListSettingsPage(
    page: String,
    settingsStartDelegate: MutableState<String>,
    screenDelegate: MutableState<Screen>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
) {
    // The settings start page is written first, then the screen switches to Settings, then the
    // rail choice is recorded. Passing a different page later does not switch the screen on its
    // own.
    appShellContentLambda49(settingsStartDelegate, page)
    appShellContentLambda11(screenDelegate, Screen.Settings)
    appShellContentChosen(railPlaceDelegate, askedHereDelegate, paneAskDelegate)
}

private fun peopleListPage(
    settingsStartDelegate: MutableState<String>,
    screenDelegate: MutableState<Screen>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
    returns: SnapshotStateList<Any?>,
    spaceDelegate: MutableState<Any?>,
    chatOpenDelegate: MutableState<Boolean>,
    currentKeyDelegate: MutableState<String?>,
    peopleKeyDelegate: MutableState<String?>,
    assistantKeyDelegate: MutableState<String?>,
    tabsFollow: Boolean,
    page: String,
) {
    // The settings move is passed as a block, so appShellContentJump decides when it runs, with
    // the return list, the open keys and tabsFollow in hand.
    appShellContentJump(
        returns,
        spaceDelegate,
        screenDelegate,
        chatOpenDelegate,
        currentKeyDelegate,
        peopleKeyDelegate,
        assistantKeyDelegate,
        settingsStartDelegate,
        tabsFollow,
    ) {
        // Runs inside the jump block, not before it, so the jump sees the state as it was before
        // Settings opens.
        peopleListSettingsPage(
            page,
            settingsStartDelegate,
            screenDelegate,
            railPlaceDelegate,
            askedHereDelegate,
            paneAskDelegate,
        )
    }
}

private fun assistantsOpenPeople(
    client: HappierClient,
    sessionsDelegate: State<Any?>,
    assistantSettingsDelegate: State<Any?>,
    meDelegate: State<Any?>,
    assistantKeyDelegate: MutableState<String?>,
    screenDelegate: MutableState<Screen>,
    spaceDelegate: MutableState<Any?>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
    peopleKeyDelegate: MutableState<String?>,
    sid: String,
) {
    appShellContentOpenPeopleChat(
        client,
        sessionsDelegate,
        assistantSettingsDelegate,
        meDelegate,
        assistantKeyDelegate,
        screenDelegate,
        spaceDelegate,
        railPlaceDelegate,
        askedHereDelegate,
        paneAskDelegate,
        peopleKeyDelegate,
        sid,
    )
}

private fun assistantsOpenAssistant(
    assistantKeyDelegate: MutableState<String?>,
    screenDelegate: MutableState<Screen>,
    spaceDelegate: MutableState<Any?>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
    it: String,
) {
    // The id is passed last, after the state it updates.
    appShellContentOpenAssistant(
        assistantKeyDelegate,
        screenDelegate,
        spaceDelegate,
        railPlaceDelegate,
        askedHereDelegate,
        paneAskDelegate,
        it,
    )
}

// Sends the first message again, then opens that assistant chat.
private fun assistantsResend(
    registry: ChatRegistry,
    assistantKeyDelegate: MutableState<String?>,
    screenDelegate: MutableState<Screen>,
    spaceDelegate: MutableState<Any?>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
    sid: String,
    first: String,
) {
    // Both the resend and the chat that opens use the same sid. The first message is sent again
    // before the screen moves to the assistant chat.
    registry.forSession(sid).resend(first)
    appShellContentOpenAssistant(
        assistantKeyDelegate,
        screenDelegate,
        spaceDelegate,
        railPlaceDelegate,
        askedHereDelegate,
        paneAskDelegate,
        sid,
    )
}

private fun assistantsLayerInbox(
    screenDelegate: MutableState<Screen>,
    spaceDelegate: MutableState<Any?>,
    railPlaceDelegate: MutableState<String>,
    askedHereDelegate: MutableState<Boolean>,
    paneAskDelegate: MutableIntState,
    returns: SnapshotStateList<Any?>,
    tabsFollow: Boolean,
    chatOpenDelegate: MutableState<Boolean>,
    currentKeyDelegate: MutableState<String?>,
    peopleKeyDelegate: MutableState<String?>,
    assistantKeyDelegate: MutableState<String?>,
    settingsStartDelegate: MutableState<String>,
) {
    // Inbox is reached through appShellContentLayer with Screen.Inbox. The people settings page
    // goes through appShellContentJump instead, so the two paths handle the return list
    // differently.
    appShellContentLayer(
        returns,
        screenDelegate,
        tabsFollow,
        spaceDelegate,
        chatOpenDelegate,
        currentKeyDelegate,
        peopleKeyDelegate,
        assistantKeyDelegate,
        settingsStartDelegate,
    ) {
        appShellContentShow(
            screenDelegate,
            spaceDelegate,
            railPlaceDelegate,
            askedHereDelegate,
            paneAskDelegate,
            Screen.Inbox,
        )
    }
}

/**
 * Gives the controller for the session id it.
 */
private fun assistantsRegistryChat(registry: ChatRegistry, it: String): ChatController {
    return registry.forSession(it)
}
