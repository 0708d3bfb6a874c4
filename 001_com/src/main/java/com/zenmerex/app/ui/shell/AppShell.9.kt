package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonObject

/** The title shown on a chat pane. */
private fun paneTitle(
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    names: State<Map<String, String>>,
    chat: String,
): String = paneTitle(
    chat,
    sessions.value,
    assistantSettings.value,
    me.value?.id,
    names.value,
)

/** Bring the tab with this id to the front. */
private fun onTabSelected(
    tabs: MutableState<ChatTabs>,
    pasts: Map<String, SnapshotStateList<ChatTabs>>,
    past: SnapshotStateList<ChatTabs>,
    ahead: SnapshotStateList<ChatTabs>,
    inbox: ShellInbox,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Boolean>,
    id: Int,
) = showTab(
    pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen,
    space, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
    assistantSettings, me, currentKey, chatOpen, here,
    tabs.value.select(id),
)

/** Close a tab from the strip. */
private fun onTabDropped(
    pasts: Map<String, SnapshotStateList<ChatTabs>>,
    past: SnapshotStateList<ChatTabs>,
    ahead: SnapshotStateList<ChatTabs>,
    inbox: ShellInbox,
    tabs: MutableState<ChatTabs>,
    space: MutableState<Space>,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Boolean>,
    id: Int,
) = dropTab(
    pasts, past, ahead, inbox, tabs, space, railPlace, settingsStart,
    screen, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
    assistantSettings, me, currentKey, chatOpen, here, id,
)

/** Put the chat in the focused pane. */
private fun withChatPane(chat: String): (ChatPanes) -> ChatPanes = { panes ->
    panes.withChat(panes.focused, chat)
}

/** Open a chat in a new tab, or in the focused pane of the given tab. */
private fun openChatInTab(
    space: MutableState<Space>,
    tabs: MutableState<ChatTabs>,
    pasts: Map<String, SnapshotStateList<ChatTabs>>,
    past: SnapshotStateList<ChatTabs>,
    ahead: SnapshotStateList<ChatTabs>,
    inbox: ShellInbox,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Boolean>,
    tab: Int?,
    chat: String,
) {
    // A null tab opens the chat in a brand new tab. Otherwise update runs on the result of select,
    // and withChatPane swaps the chat into that tab's focused pane. It replaces what the pane
    // showed and adds no pane.
    if (tab == null) newTab(
        space, tabs, pasts, past, ahead, inbox, railPlace, settingsStart,
        screen, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
        assistantSettings, me, currentKey, chatOpen, here, chat,
    )
    else showTab(
        pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen,
        space, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
        assistantSettings, me, currentKey, chatOpen, here,
        tabs.value.select(tab).update(withChatPane(chat)),
    )
}

/** A tab dropped on the strip: moved if it came from here, added otherwise. */
private fun onTabMoved(
    tabs: MutableState<ChatTabs>,
    pasts: Map<String, SnapshotStateList<ChatTabs>>,
    past: SnapshotStateList<ChatTabs>,
    ahead: SnapshotStateList<ChatTabs>,
    inbox: ShellInbox,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Boolean>,
    tab: ChatTab,
    index: Int,
    local: Boolean,
) = showTab(
    pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen,
    space, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
    assistantSettings, me, currentKey, chatOpen, here,
    if (local) tabs.value.move(tab.id, index) else tabs.value.add(arrived(tab.panes), index),
)

/**
 * Closes a tab by id. It passes exactly the same arguments to dropTab as onTabDropped does, so the
 * two behave alike.
 */
private fun onTabClosed(
    pasts: Map<String, SnapshotStateList<ChatTabs>>,
    past: SnapshotStateList<ChatTabs>,
    ahead: SnapshotStateList<ChatTabs>,
    inbox: ShellInbox,
    tabs: MutableState<ChatTabs>,
    space: MutableState<Space>,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Boolean>,
    id: Int,
) = dropTab(
    pasts, past, ahead, inbox, tabs, space, railPlace, settingsStart,
    screen, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
    assistantSettings, me, currentKey, chatOpen, here, id,
)

/** Hand a tab holding only chats to [tearOff] and close it here. */
private fun onTabTearOff(
    tearOff: ((ChatPanes) -> Unit)?,
    pasts: Map<String, SnapshotStateList<ChatTabs>>,
    past: SnapshotStateList<ChatTabs>,
    ahead: SnapshotStateList<ChatTabs>,
    inbox: ShellInbox,
    tabs: MutableState<ChatTabs>,
    space: MutableState<Space>,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Boolean>,
    tab: ChatTab,
) {
    // With no tearOff handler, or a tab holding anything besides chats, nothing happens and the
    // tab stays open here.
    if (tearOff == null || !tab.chatsOnly) return
    // The panes go out before the tab is closed here. Reversing the order would close the tab even
    // if tearOff throws.
    tearOff(tab.panes)
    // Closing goes through dropTab by id, the same path as closing from the strip. Any last-tab
    // handling inside dropTab applies here too.
    dropTab(
        pasts, past, ahead, inbox, tabs, space, railPlace, settingsStart,
        screen, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
        assistantSettings, me, currentKey, chatOpen, here, tab.id,
    )
}

/** Open a chat in a new tab at [at]. */
private fun ShellInbox.onChatAdded(
    tabs: MutableState<ChatTabs>,
    pasts: Map<String, SnapshotStateList<ChatTabs>>,
    past: SnapshotStateList<ChatTabs>,
    ahead: SnapshotStateList<ChatTabs>,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Boolean>,
    chat: String,
    at: Int,
) = showTab(
    pasts, past, ahead, this, tabs, railPlace, settingsStart, screen,
    space, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
    assistantSettings, me, currentKey, chatOpen, here,
    tabs.value.add(ChatPanes.single(chat), at),
)

/** Focus a pane. */
private fun onPaneFocused(
    tabs: MutableState<ChatTabs>,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    pane: Int,
) = focusPane(
    tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk,
    peopleKey, assistantKey, client, sessions, assistantSettings, me,
    currentKey, chatOpen, pane,
)

/** Apply a split divider's drag to the panes. */
private fun onSplitResized(tabs: MutableState<ChatTabs>, split: Int, index: Int, delta: Float) {
    // Written straight to tabs.value instead of going through showTab. The past and ahead lists,
    // the inbox and the screen state are never handed over for a resize, unlike moves and drops.
    tabs.value = tabs.value.update { panes -> panes.resize(split, index, delta) }
}

/** Drop a dragged chat onto a side of a pane. */
private fun onChatDroppedOnPane(
    tabs: MutableState<ChatTabs>,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    pane: Int,
    side: DropSide,
    chat: String,
) = dropChat(
    tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk,
    peopleKey, assistantKey, client, sessions, assistantSettings, me,
    currentKey, chatOpen, pane, side, chat,
)

/**
 * Closes a single pane in the current tab through closePane. Unlike the tab-level handlers, it
 * takes no past, ahead or inbox.
 */
private fun onPaneClosed(
    tabs: MutableState<ChatTabs>,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    pane: Int,
) = closePane(
    tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk,
    peopleKey, assistantKey, client, sessions, assistantSettings, me,
    currentKey, chatOpen, pane,
)

/** Move a pane next to another one, on the given side. */
private fun onPaneMoved(
    tabs: MutableState<ChatTabs>,
    pasts: Map<String, SnapshotStateList<ChatTabs>>,
    past: SnapshotStateList<ChatTabs>,
    ahead: SnapshotStateList<ChatTabs>,
    inbox: ShellInbox,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Boolean>,
    from: Int,
    pane: Int,
    side: DropSide,
) = showTab(
    pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen,
    space, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
    assistantSettings, me, currentKey, chatOpen, here,
    tabs.value.update { panes -> panes.move(from, pane, side) },
)

/** Removes [leaf] from its tab when run; with no pane left, a fresh tab takes its place. */
private fun takeLeaf(
    tab: Int,
    tabs: MutableState<ChatTabs>,
    space: MutableState<Space>,
    pasts: Map<String, SnapshotStateList<ChatTabs>>,
    past: SnapshotStateList<ChatTabs>,
    ahead: SnapshotStateList<ChatTabs>,
    inbox: ShellInbox,
    railPlace: MutableState<String>,
    settingsStart: MutableState<String>,
    screen: MutableState<Screen>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    me: State<People.Profile?>,
    currentKey: MutableState<String?>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Boolean>,
    leaf: PaneLeaf,
): () -> Unit = {
    val rest = tabs.value.withoutPane(tab, leaf.id) ?: ChatTabs.single(startPlace(space))
    showTab(
        pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen,
        space, askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
        assistantSettings, me, currentKey, chatOpen, here, rest,
    )
}

/** Hand a single pane's chat to [tearOff], then [take] the pane away here. */
private fun onLeafTearOff(
    tearOff: ((ChatPanes) -> Unit)?,
    leaf: PaneLeaf,
    take: () -> Unit,
) {
    // With no tearOff handler the pane is left where it is, and take is never run.
    if (tearOff == null) return
    // Only this leaf's chat leaves, wrapped as a one-pane layout. The other panes of its tab stay
    // here.
    tearOff(ChatPanes.single(leaf.chat))
    // take runs only after the hand-off. When it was built by takeLeaf and this was the tab's last
    // pane, a fresh tab at startPlace(space) takes its place.
    take()
}

/**
 * Only tests whether the drag could land: takeTab's result is thrown away and just its null check
 * is kept. The focused pane and DropSide.Right are a fixed target for this test. Reference
 * identity (===) between the drag's window and this inbox tells a drag from this same inbox apart
 * from one arriving from another window.
 */
private fun ShellInbox.canDropTabOnInbox(
    panes: ChatPanes,
    tabs: MutableState<ChatTabs>,
    dragged: TabDrag.Dragged,
): Boolean = tabs.value.takeTab(fromWindow(this, dragged), dragged.window === this, panes.focused, DropSide.Right) != null
