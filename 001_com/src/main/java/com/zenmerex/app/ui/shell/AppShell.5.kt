package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.LaunchConfig
import com.zenmerex.app.ui.plans.PlanScheduleRequest
import kotlinx.serialization.json.JsonObject

/**
 * Drop [chat] into pane [paneId] on [side] of the active tab, then show it.
 */
private fun dropChat(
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
    me: State<People.Profile>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    paneId: Int,
    side: DropSide,
    chat: String,
) {
    // The chat goes into the tab state first, so the view shown next already matches the pane that
    // holds it.
    tabs.value = tabs.value.update { it.dropChat(paneId, side, chat) }
    showPlace(
        railPlace, settingsStart, screen, space, askedHere, paneAsk, peopleKey, assistantKey,
        client, sessions, assistantSettings, me, currentKey, chatOpen, place = chat,
    )
}

/**
 * Close pane [id], then show the chat of the pane that is focused afterwards.
 */
private fun closePane(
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
    me: State<People.Profile>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    id: Int,
) {
    // The focused leaf is read only after the close, so the shown chat is the one left in focus
    // rather than the closed pane's.
    tabs.value = tabs.value.update { it.closePane(id) }
    showPlace(
        railPlace, settingsStart, screen, space, askedHere, paneAsk, peopleKey, assistantKey,
        client, sessions, assistantSettings, me, currentKey, chatOpen,
        place = tabs.value.activeTab.panes.focusedLeaf.chat,
    )
}

/**
 * Switch to another tab. Navigation history is per tab: the departing tab's
 * stack is remembered and the arriving tab's restored, so back while in a tab
 * steps through that tab only.
 */
internal fun showTab(
    pasts: MutableMap<Int, Pair<List<Place>, List<Place>>>,
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
    inbox: ShellInbox,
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
    me: State<People.Profile>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Place>,
    next: ChatTabs,
) {
    // The old id must be read before tabs.value is replaced below.
    val from = tabs.value.activeTab.id
    val to = next.activeTab.id
    // Tabs are swapped before histories are saved, so the existence check below sees the new tab
    // list: a tab that is gone never gets its stack stored.
    tabs.value = next
    if (to != from) {
        // Keep only histories of tabs that still exist.
        if (tabs.value.tabs.any { it.id == from }) pasts[from] = past.toList() to ahead.toList()
        (pasts.remove(to) ?: (emptyList<Place>() to emptyList<Place>())).let { (p, a) ->
            past.clear(); past.addAll(p)
            // A tab with no stored history, such as a brand new one, starts with both stacks
            // empty.
            ahead.clear(); ahead.addAll(a)
        }
        // Back and forward are enabled only when their stack has entries.
        inbox.navigation.value = past.isNotEmpty() to ahead.isNotEmpty()
    }
    showPlace(
        railPlace, settingsStart, screen, space, askedHere, paneAsk, peopleKey, assistantKey,
        client, sessions, assistantSettings, me, currentKey, chatOpen,
        place = next.activeTab.panes.focusedLeaf.chat,
    )
    // Runs after showPlace, so the recorded place is the arriving tab's view, not the departing
    // one's.
    if (to != from) here.value = place(screen, currentKey, space, peopleKey, assistantKey)
}

/** Panes still waiting on the source list (`pick`) become `new` chats. */
internal fun arrived(p: ChatPanes): ChatPanes =
    p.leaves.filter { it.chat == "pick" }.fold(p) { acc, leaf -> acc.withChat(leaf.id, "new") }

/** Open a new tab showing [place] and switch to it. */
private fun newTab(
    space: MutableState<Space>,
    tabs: MutableState<ChatTabs>,
    pasts: MutableMap<Int, Pair<List<Place>, List<Place>>>,
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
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
    me: State<People.Profile>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Place>,
    place: String = startPlace(space),
) {
    // The grown tab list goes to showTab, so the new tab's arrival saves the current tab's history
    // and starts the new tab with empty stacks.
    showTab(
        pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk,
        peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here,
        tabs.value.add(ChatPanes.single(place)),
    )
}

/**
 * Open [chat] in a fresh tab. With [select] the tab becomes active right away;
 * without it we stay on the current tab.
 */
private fun openInNewTab(
    tabs: MutableState<ChatTabs>,
    pasts: MutableMap<Int, Pair<List<Place>, List<Place>>>,
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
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
    me: State<People.Profile>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Place>,
    chat: String,
    select: Boolean,
) {
    val more = tabs.value.add(ChatPanes.single(chat))
    // Without select, the previous active id is selected again in the grown list, so the current
    // tab, its view and its history stay untouched.
    if (select) {
        showTab(
            pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk,
            peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here, more,
        )
    } else tabs.value = more.select(tabs.value.activeTab.id)
}

/**
 * Close tab [id]. Closing the last tab goes back to a fresh start tab with
 * empty navigation stacks.
 */
internal fun dropTab(
    pasts: MutableMap<Int, Pair<List<Place>, List<Place>>>,
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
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
    me: State<People.Profile>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    here: MutableState<Place>,
    id: Int,
) {
    // The closing tab's stack leaves with it (closing wipes its history).
    pasts.remove(id)
    // close returns null when [id] was the only tab.
    val rest = tabs.value.close(id)
    // Closing the last tab means back home with a clean stack.
    if (rest == null) {
        // Cleared here and not only in showTab: the fresh start tab may reuse the closed tab's id,
        // and then showTab skips the stack swap.
        past.clear(); ahead.clear()
    }
    // There is always at least one tab; closing the last one puts a single start tab in its place.
    val next = rest ?: ChatTabs.single(startPlace(space))
    showTab(
        pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen, space, askedHere, paneAsk,
        peopleKey, assistantKey, client, sessions, assistantSettings, me, currentKey, chatOpen, here, next,
    )
    // Closing the last tab went home: record where we are now.
    if (rest == null) here.value = place(screen, currentKey, space, peopleKey, assistantKey)
    // Closing the last tab emptied the stacks, so both buttons go off.
    if (rest == null) inbox.navigation.value = false to false
}

/**
 * Route session [sid] to the view that shows it: an assistant, a people chat
 * or a work chat.
 */
private fun openChat(
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistantSettings: State<JsonObject>,
    assistantKey: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    me: State<People.Profile>,
    peopleKey: MutableState<String>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    sid: String,
) {
    // Falls back to the client's own session map when the shown map lacks [sid].
    val s = (sessions.value[sid] ?: client.sessions.value[sid])
    // A bot chat of an own assistant opens that assistant.
    val own = s?.let { OwnAssistants.assistantOfBotChat(it, assistantSettings.value, sessions.value.ifEmpty { client.sessions.value }.values) }
    when {
        // Branch order decides the view: a session that passes several tests opens through the
        // first one. Own assistants are checked before plain people chats, and people chats before
        // assistants.
        own != null -> openAssistant(assistantKey, screen, space, railPlace, askedHere, paneAsk, own.session.id)
        // A people chat that belongs to an own assistant opens as that assistant.
        s != null && People.isChat(s) && ownAssistantsChat(assistantSettings, me, s) ->
            openAssistant(assistantKey, screen, space, railPlace, askedHere, paneAsk, sid)
        // A people chat that is not tied to an own assistant.
        s != null && People.isChat(s) ->
            openPeopleChat(client, sessions, assistantSettings, me, assistantKey, screen, space, railPlace, askedHere, paneAsk, peopleKey, sid)
        // Anything that is neither a people chat nor an assistant, including an unknown [sid],
        // opens as a work chat.
        s != null && Assistants.isAssistant(s) -> openAssistant(assistantKey, screen, space, railPlace, askedHere, paneAsk, sid)
        else -> openWorkChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, sid)
    }
}

/** Open a blank work chat. */
internal fun newChat(
    currentKey: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
) {
    // "new" is the key of a blank, unsaved work chat.
    currentKey.value = "new"
    screen.value = Screen.Chat
    space.value = Space.Work
    chatOpen.value = true
    chosen(railPlace, askedHere, paneAsk)
}

/** Open a blank work chat that launches on [machineId] in [path]. */
private fun newChatIn(
    registry: ChatRegistry,
    currentKey: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    chatOpen: MutableState<Boolean>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    machineId: String,
    path: String,
) {
    // The launch target is set on the registry's blank chat before the view switches, so the chat
    // opens with [machineId] and [path] already in place.
    registry.newChat().setLaunch { launch: LaunchConfig -> launch.copy(machineId = machineId, path = path) }
    newChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk)
}

internal fun showPlans(
    plansRequest: MutableState<PlanScheduleRequest>,
    space: MutableState<Space>,
    screen: MutableState<Screen>,
    request: PlanScheduleRequest,
) {
    // The request is stored before the space changes, so the Plans space finds it on arrival.
    plansRequest.value = request
    selectSpace(space, screen, Space.Plans)
}

/** Open game [id]; the timestamp makes repeated opens of the same game distinct. */
internal fun showGame(
    gameToOpen: MutableState<Pair<String, Long>>,
    space: MutableState<Space>,
    screen: MutableState<Screen>,
    id: String,
) {
    // The pair changes even when [id] repeats, so anything watching this state reacts again.
    gameToOpen.value = id to System.currentTimeMillis()
    selectSpace(space, screen, Space.Games)
}

/** Open film [link]; the timestamp makes repeated opens of the same film distinct. */
private fun showFilm(
    filmToOpen: MutableState<Pair<FilmLinks.Link, Long>>,
    space: MutableState<Space>,
    screen: MutableState<Screen>,
    link: FilmLinks.Link,
) {
    filmToOpen.value = link to System.currentTimeMillis()
    selectSpace(space, screen, Space.Movies)
}

/** Saved-state key of a pane's page: `pane|tab|leaf|place`. */
internal fun paneState(tabId: Int, leafId: Int, place: String): String = "pane|$tabId|$leafId|$place"

/** Remove the saved pane states for which [drop] (tab id, leaf id, place) says yes. */
private fun forgetPanes(
    paneStates: MutableSet<String>,
    sectionStates: SaveableStateHolder,
    drop: (Int, Int, String) -> Boolean,
) {
    // Iterates over a copy because matching keys are removed from [paneStates] inside the loop.
    // limit = 3 keeps any '|' inside the place: "pane|2|5|a|b" gives tab 2, leaf 5, place "a|b".
    paneStates.toList().forEach { k ->
        val (t, l, p) = k.removePrefix("pane|").split('|', limit = 3)
        // Keys are expected in the paneState format; a key without numeric tab and leaf ids makes
        // toInt throw.
        if (drop(t.toInt(), l.toInt(), p)) {
            sectionStates.removeState(k)
            paneStates.remove(k)
        }
    }
}

/** Forget the active tab's pane states whose place [keep] rejects. */
private fun forgetHere(
    tabs: MutableState<ChatTabs>,
    paneStates: MutableSet<String>,
    sectionStates: SaveableStateHolder,
    keep: (String) -> Boolean,
) {
    // Only panes of the active tab are candidates; saved states of other tabs are kept whatever
    // their place.
    val tab = tabs.value.activeTab
    forgetPanes(paneStates, sectionStates) { t, _, p -> t == tab.id && !keep(p) }
}

/**
 * A snapshot of the current view state, taken from each holder's value at the moment of the call.
 */
private fun spot(
    space: MutableState<Space>,
    screen: MutableState<Screen>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    peopleKey: MutableState<String>,
    assistantKey: MutableState<String>,
    settingsStart: MutableState<String>,
): Spot = Spot(
    space.value, screen.value, chatOpen.value, currentKey.value,
    peopleKey.value, assistantKey.value, settingsStart.value,
)

private fun Spot.view(tabsFollow: Boolean): Any? = this.view(tabsFollow)
