package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonObject

private fun historyAsksValue(historyAsksState: State<Int>): Int = historyAsksState.value

private fun canInviteValue(canInviteState: MutableState<Boolean>): Boolean = canInviteState.value

private fun setCanInvite(canInviteState: MutableState<Boolean>, value: Boolean) {
    canInviteState.value = value
}

private fun controllerSessionValue(controllerSessionState: State<String>): String = controllerSessionState.value

private fun railPlaceValue(railPlaceState: MutableState<String?>): String? = railPlaceState.value

private fun setRailPlace(railPlaceState: MutableState<String?>, value: String?) {
    railPlaceState.value = value
}

private fun paneAskValue(paneAskState: MutableIntState): Int = paneAskState.intValue

private fun setPaneAsk(paneAskState: MutableIntState, value: Int) {
    paneAskState.intValue = value
}

private fun askedHereValue(askedHereState: MutableState<Boolean>): Boolean = askedHereState.value

private fun setAskedHere(askedHereState: MutableState<Boolean>, value: Boolean) {
    askedHereState.value = value
}

/** Marks a place as chosen: clears the rail place and bumps the pane ask. */
private fun chosen(
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
) {
    setRailPlace(railPlaceState, null)
    setAskedHere(askedHereState, true)
    // The pane ask is bumped on every choice, so each choice yields a new value even when the same
    // place is chosen twice in a row.
    setPaneAsk(paneAskState, paneAskValue(paneAskState) + 1)
}

/** Open a session chat. */
private fun openWorkChat(
    currentKeyState: MutableState<String>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    chatOpenState: MutableState<Boolean>,
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    sid: String,
) {
    setCurrentKey(currentKeyState, sid)
    setScreen(screenState, Screen.Chat)
    setSpace(spaceState, Space.Work)
    // Only a work chat sets chatOpen; People and Assistants chats leave it as it is.
    setChatOpen(chatOpenState, true)
    chosen(railPlaceState, askedHereState, paneAskState)
}

/** Whether this is a chat with one of your own assistants. */
private fun ownAssistantsChat(
    assistantSettingsState: State<JsonObject>,
    meState: State<People.Profile?>,
    s: SessionInfo,
): Boolean = OwnAssistants.isOwnChat(s, OwnAssistants.botKeys(assistantSettingsValue(assistantSettingsState)).keys, meValue(meState)?.id)

/** Open a chat with one of your own assistants. */
private fun openAssistant(
    assistantKeyState: MutableState<String?>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    sid: String,
) {
    setAssistantKey(assistantKeyState, sid)
    setScreen(screenState, Screen.Chat)
    setSpace(spaceState, Space.Assistants)
    chosen(railPlaceState, askedHereState, paneAskState)
}

/** Open a 1:1 conversation under People; a chat with one of your own assistants
 *  opens under Assistants instead. */
private fun openPeopleChat(
    client: HappierClient,
    sessionsState: State<Map<String, SessionInfo>>,
    assistantSettingsState: State<JsonObject>,
    meState: State<People.Profile?>,
    assistantKeyState: MutableState<String?>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    peopleKeyState: MutableState<String?>,
    sid: String,
) {
    // The session map from state is tried first, then the client's current sessions; a key found
    // in neither opens under People.
    val s = sessionsValue(sessionsState)[sid] ?: client.sessions.value[sid]
    if (s != null && ownAssistantsChat(assistantSettingsState, meState, s)) {
        openAssistant(assistantKeyState, screenState, spaceState, railPlaceState, askedHereState, paneAskState, sid)
    } else {
        setPeopleKey(peopleKeyState, sid)
        setScreen(screenState, Screen.Chat)
        setSpace(spaceState, Space.People)
        chosen(railPlaceState, askedHereState, paneAskState)
    }
}

/** Show a screen; every screen but Settings returns to the Work space. */
private fun show(
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    s: Screen,
) {
    setScreen(screenState, s)
    // Settings keeps the current space, so leaving Settings can return to the space it was opened
    // from.
    if (s != Screen.Settings) setSpace(spaceState, Space.Work)
    chosen(railPlaceState, askedHereState, paneAskState)
}

/** Land on a space's Chat screen. */
private fun selectSpace(
    spaceState: MutableState<Space>,
    screenState: MutableState<Screen>,
    s: Space,
) {
    // Unlike show and the open functions, this does not call chosen, so askedHere and the pane ask
    // stay as they were.
    setSpace(spaceState, s)
    setScreen(screenState, Screen.Chat)
}

private fun travellingValue(travellingState: MutableState<Boolean>): Boolean = travellingState.value

private fun setTravelling(travellingState: MutableState<Boolean>, value: Boolean) {
    travellingState.value = value
}

/** The current screen, space and open chat, as a back-stack entry. */
private fun currentPlace(
    screenState: MutableState<Screen>,
    currentKeyState: MutableState<String>,
    spaceState: MutableState<Space>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
): Place {
    val currentScreen = screenValue(screenState)
    val key = currentKeyValue(currentKeyState)
    val space = spaceValue(spaceState)
    val s = spaceValue(spaceState)
    // Only People and Assistants carry a separate chat key; a Work place is restored from key
    // alone.
    val chat = when (s) {
        Space.People -> peopleKeyValue(peopleKeyState)
        Space.Assistants -> assistantKeyValue(assistantKeyState)
        else -> null
    }
    return Place(currentScreen, key, space, chat)
}

private fun travel(
    travellingState: MutableState<Boolean>,
    railPlaceState: MutableState<String?>,
    screenState: MutableState<Screen>,
    currentKeyState: MutableState<String>,
    spaceState: MutableState<Space>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    p: Place,
) {
    // The travelling flag is set to true and left set here. Fields are written directly rather
    // than through chosen, so askedHere and the pane ask are not touched by a back step.
    travellingState.value = true
    railPlaceState.value = null
    screenState.value = p.screen
    currentKeyState.value = p.key
    spaceState.value = p.space
    val s = p.space
    when (s) {
        // Only the chat key of the place's own space is restored; the other space's key keeps
        // whatever value it had.
        Space.People -> peopleKeyState.value = p.chat
        Space.Assistants -> assistantKeyState.value = p.chat
        else -> {}
    }
}

private fun hereValue(hereState: MutableState<Place>): Place = hereState.value

private fun setHere(hereState: MutableState<Place>, value: Place) {
    hereState.value = value
}

/** Go back to the last place in [past], keeping the current one in [ahead]. */
private fun stepBack(
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
    hereState: MutableState<Place>,
    travellingState: MutableState<Boolean>,
    railPlaceState: MutableState<String?>,
    screenState: MutableState<Screen>,
    currentKeyState: MutableState<String>,
    spaceState: MutableState<Space>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
) {
    if (past.isEmpty()) return
    // The current place goes onto ahead before the last past entry is popped and applied; with an
    // empty past nothing changes at all.
    ahead.add(hereValue(hereState))
    travel(travellingState, railPlaceState, screenState, currentKeyState, spaceState, peopleKeyState, assistantKeyState, past.removeAt(past.lastIndex))
}

private fun tabsLeadValue(tabsLeadState: MutableState<Boolean>): Boolean = tabsLeadState.value

private fun setTabsLead(tabsLeadState: MutableState<Boolean>, value: Boolean) {
    tabsLeadState.value = value
}

private fun tabsValue(tabsState: MutableState<ChatTabs>): ChatTabs = tabsState.value

private fun setTabs(tabsState: MutableState<ChatTabs>, tabs: ChatTabs) {
    tabsState.value = tabs
}

/** Whether [chat] is a 1:1 people chat. */
private fun isPeopleChat(
    client: HappierClient,
    sessionsState: State<Map<String, SessionInfo>>,
    chat: String,
): Boolean {
    val s = sessionsValue(sessionsState)[chat] ?: client.sessions.value[chat]
    // A key with no known session is not a people chat.
    return s?.let { People.isChat(it) } ?: false
}

/** Which space a chat key belongs to. A key no session knows falls back to the space
 *  that last held it, else Work. */
private fun spaceOf(
    client: HappierClient,
    sessionsState: State<Map<String, SessionInfo>>,
    assistantSettingsState: State<JsonObject>,
    meState: State<People.Profile?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    chat: String,
): Space {
    val s = sessionsValue(sessionsState)[chat] ?: client.sessions.value[chat]
    return when {
        // This test must come before the plain People test: an own-assistant chat also passes
        // People.isChat and would otherwise open under People.
        s != null && People.isChat(s) && ownAssistantsChat(assistantSettingsState, meState, s) -> Space.Assistants
        s != null && People.isChat(s) -> Space.People
        s != null && Assistants.isAssistant(s) -> Space.Assistants
        // A key no session knows, other than "new" and "pick", goes to whichever space last held
        // it as its open chat; People is checked before Assistants, so a key held by both opens
        // under People. "new" and "pick" always land in Work.
        s == null && chat != "new" && chat != "pick" -> when (chat) {
            peopleKeyValue(peopleKeyState) -> Space.People
            assistantKeyValue(assistantKeyState) -> Space.Assistants
            else -> Space.Work
        }
        else -> Space.Work
    }
}

/** Where you are now, as a place key. */
private fun placeNow(
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    currentKeyState: MutableState<String>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
): String = when (screenValue(screenState)) {
    Screen.Settings -> "@settings"
    Screen.Inbox -> "@inbox"
    Screen.Search -> "@search"
    Screen.Folders -> "@folders"
    // On the Chat screen, People and Assistants fall back to their space key when no chat is open;
    // for example, People with no open chat gives "@people".
    Screen.Chat -> when (spaceValue(spaceState)) {
        Space.People -> peopleKeyValue(peopleKeyState) ?: "@people"
        Space.Assistants -> assistantKeyValue(assistantKeyState) ?: "@assistants"
        Space.Work -> currentKeyValue(currentKeyState)
        else -> TabPages.of(spaceValue(spaceState)) ?: "@apps"
    }
}

/** Land the current view on a place key. */
private fun showPlace(
    railPlaceState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    client: HappierClient,
    sessionsState: State<Map<String, SessionInfo>>,
    assistantSettingsState: State<JsonObject>,
    meState: State<People.Profile?>,
    currentKeyState: MutableState<String>,
    chatOpenState: MutableState<Boolean>,
    place: String,
) {
    // The rail place is cleared first because the @people, @assistants and tab-page branches go
    // through selectSpace, which does not clear it.
    setRailPlace(railPlaceState, null)
    when (place) {
        "@settings" -> { setSettingsStart(settingsStartState, null); show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Settings); return }
        "@inbox" -> { show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Inbox); return }
        "@search" -> { show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Search); return }
        "@folders" -> { show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Folders); return }
        "@people" -> { setPeopleKey(peopleKeyState, null); selectSpace(spaceState, screenState, Space.People); return }
        "@assistants" -> { setAssistantKey(assistantKeyState, null); selectSpace(spaceState, screenState, Space.Assistants); return }
    }
    // A tab page key selects its space; anything else is a chat key.
    TabPages.spaceOf(place)?.let { selectSpace(spaceState, screenState, it); return }
    // The target space is worked out from the session before dispatching; openPeopleChat repeats
    // the own-assistant check on its own.
    when (spaceOf(client, sessionsState, assistantSettingsState, meState, peopleKeyState, assistantKeyState, place)) {
        Space.People -> openPeopleChat(client, sessionsState, assistantSettingsState, meState, assistantKeyState, screenState, spaceState, railPlaceState, askedHereState, paneAskState, peopleKeyState, place)
        Space.Assistants -> openAssistant(assistantKeyState, screenState, spaceState, railPlaceState, askedHereState, paneAskState, place)
        else -> openWorkChat(currentKeyState, screenState, spaceState, chatOpenState, railPlaceState, askedHereState, paneAskState, place)
    }
}

/** The place key the current space opens at by default. */
private fun startPlace(spaceState: MutableState<Space>): String = when (spaceValue(spaceState)) {
    Space.People -> "@people"
    Space.Assistants -> "@assistants"
    // Work starts on the "new" key, which spaceOf always sends to Work.
    Space.Work -> "new"
    else -> TabPages.of(spaceValue(spaceState).tab) ?: "@apps"
}

/** Focus a pane of the active tab and show its chat. */
private fun focusPane(
    tabsState: MutableState<ChatTabs>,
    railPlaceState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    askedHereState: MutableState<Boolean>,
    paneAskState: MutableIntState,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    client: HappierClient,
    sessionsState: State<Map<String, SessionInfo>>,
    assistantSettingsState: State<JsonObject>,
    meState: State<People.Profile?>,
    currentKeyState: MutableState<String>,
    chatOpenState: MutableState<Boolean>,
    id: Int,
) {
    val p = tabsValue(tabsState).activeTab.panes
    // An id with no leaf in the active tab is ignored.
    val leaf = p.leaf(id) ?: return
    val active = id == p.focused
    // A click on the focused pane with no rail place open does nothing.
    if (!active) {
        // Tabs are updated before showPlace so the focused pane already matches the chat being
        // shown.
        tabsState.value = tabsValue(tabsState).update { it.focusPane(id) }
        // Focusing another pane shows that pane's chat.
        showPlace(
            railPlaceState, settingsStartState, screenState, spaceState, askedHereState, paneAskState,
            peopleKeyState, assistantKeyState,
            client, sessionsState, assistantSettingsState, meState,
            currentKeyState, chatOpenState, leaf.chat,
        )
    } else if (railPlaceValue(railPlaceState) != null) {
        // A click on the focused pane closes an open rail place and shows the pane's chat again.
        showPlace(
            railPlaceState, settingsStartState, screenState, spaceState, askedHereState, paneAskState,
            peopleKeyState, assistantKeyState,
            client, sessionsState, assistantSettingsState, meState,
            currentKeyState, chatOpenState, leaf.chat,
        )
    }
}
