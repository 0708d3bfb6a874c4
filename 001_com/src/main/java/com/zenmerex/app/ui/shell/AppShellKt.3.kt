package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.people.PeopleHome
import com.zenmerex.app.ui.sessions.SessionsDrawer
import kotlinx.serialization.json.JsonObject

/** The chat picker: the sessions drawer with the work chats. Picking, creating or renaming a chat
 *  opens it in the work space; the rail inside the drawer switches spaces. */
@Composable
private fun appShellContentChats(
    client: HappierClient, prefs: AppPrefs, registry: ChatRegistry, servers: Servers,
    wide: Boolean, tabsFollow: Boolean,
    railItem: RailItem, attention: Int,
    controllerSession: State<String>, screen: MutableState<Screen>, space: MutableState<Space>,
    currentKey: MutableState<String>, chatOpen: MutableState<Boolean>, railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>, paneAsk: MutableIntState,
    panelVisible: MutableState<Boolean>,
    returns: SnapshotStateList<Return>,
    peopleKey: MutableState<String>, assistantKey: MutableState<String>, settingsStart: MutableState<String>,
    modifier: Modifier,
    afterPick: () -> Unit = {},
) {
    // The controller's session is marked live only while the pane shows a chat in the work space.
    val liveKey = if (screen.value == Screen.Chat && space.value == Space.Work) controllerSession.value else null
    // All three handlers leave the same state: chat screen, work space, chat list closed, rail on
    // Work, askedHere cleared. paneAsk is incremented rather than set, so it changes on every
    // pick, even when the same key is picked twice in a row. An empty currentKey from onCreate
    // stands for the unnamed new chat. On rename, the chat is moved in the registry before
    // currentKey switches to the new key. When the layout is not wide, the drawer shows a space
    // mark with the attention count and live always false; when wide, it shows none.
    SessionsDrawer(
        client = client, prefs = prefs, currentSessionKey = liveKey,
        onSelect = { key ->
            screen.value = Screen.Chat
            space.value = Space.Work
            currentKey.value = key; chatOpen.value = false; railPlace.value = RailItem.Work.name
            askedHere.value = false; paneAsk.intValue++
            afterPick()
        },
        onCreate = {
            // A new chat, until the first ask gives it a name.
            screen.value = Screen.Chat
            space.value = Space.Work
            currentKey.value = ""; chatOpen.value = false; railPlace.value = RailItem.Work.name
            askedHere.value = false; paneAsk.intValue++
            afterPick()
        },
        onRenamed = { oldKey, newKey ->
            // A renamed chat gets a new key: move the open chat over to it and show it.
            registry.rename(oldKey, newKey)
            screen.value = Screen.Chat
            space.value = Space.Work
            currentKey.value = newKey; chatOpen.value = false; railPlace.value = RailItem.Work.name
            askedHere.value = false; paneAsk.intValue++
            afterPick()
        },
        servers = servers,
        modifier = modifier,
        onLeaveRail = { rail ->
            onRail(
                wide, screen, space, panelVisible, railPlace, askedHere, paneAsk, returns, tabsFollow,
                chatOpen, currentKey, peopleKey, assistantKey, settingsStart, rail,
            )
        },
        rail = railItem,
        spaceMark = if (wide) null else SpaceMark(attention = attention, live = false),
    )
}

/** The people pane: the roster of people. A tap on a person opens that person; a tap on a bot
 *  opens its settings. */
@Composable
private fun appShellContentPeopleList(
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>, assistantSettings: State<JsonObject>,
    me: State<People.Profile>,
    onInvite: () -> Unit,
    prefs: AppPrefs, tabsFollow: Boolean,
    assistantKey: MutableState<String>, screen: MutableState<Screen>, space: MutableState<Space>,
    railPlace: MutableState<String>, askedHere: MutableState<Boolean>, paneAsk: MutableIntState,
    peopleKey: MutableState<String>, settingsStart: MutableState<String>,
    returns: SnapshotStateList<Return>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    modifier: Modifier,
    wide: Boolean,
) {
    // Highlight the open person only when the list sits beside the pane.
    val starred = if (wide) peopleKey.value else null

    // Picking a person sets peopleKey and bumps paneAsk so the pane reacts even to the same id.
    // Opening a bot only sets settingsStart, switches to the settings screen and closes the chat;
    // the rail place, askedHere and paneAsk keep their values.
    PeopleHome(
        client = client,
        onSelectMine = { id ->
            peopleKey.value = id
            screen.value = Screen.MiniAgent; space.value = Space.People
            railPlace.value = RailItem.People.name; askedHere.value = false; paneAsk.intValue++
        },
        onInvite = onInvite,
        modifier = modifier,
        pickedKey = starred,
        prefs = prefs,
        onOpenBot = { key ->
            settingsStart.value = key
            screen.value = Screen.Settings; space.value = Space.People
            chatOpen.value = false
        },
        embedded = true,
    )
}
