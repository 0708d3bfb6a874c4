package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantsHome
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.ChatScreen

@Composable
private fun assistantsListContent(
    client: HappierClient,
    prefs: AppPrefs,
    registry: ChatRegistry,
    modifier: Modifier,
    wide: Boolean,
    tabsFollow: Boolean,
    inboxCount: Int,
    assistantKey: androidx.compose.runtime.MutableState<String>,
    screen: androidx.compose.runtime.MutableState<Any>,
    space: androidx.compose.runtime.MutableState<Any>,
    railPlace: androidx.compose.runtime.MutableState<Any>,
    askedHere: androidx.compose.runtime.MutableState<Any>,
    paneAsk: MutableIntState,
    returns: SnapshotStateList<Any>,
    chatOpen: androidx.compose.runtime.MutableState<Any>,
    currentKey: androidx.compose.runtime.MutableState<Any>,
    peopleKey: androidx.compose.runtime.MutableState<Any>,
    settingsStart: androidx.compose.runtime.MutableState<Any>,
) {
    // Remembered with no keys, so this lambda keeps the state holders from the first composition.
    // If a caller later passes different holders, key taps still write to the original ones.
    val keyOpen = remember { { k: String ->
        assistantsListKey(assistantKey, screen, space, railPlace, askedHere, paneAsk, k)
    } }
    // Keyed on registry only. A new registry rebuilds the pair handler; the other captured holders
    // are kept from when it was last built.
    val pairOpen = remember(registry) { { k: String, agent: String ->
        assistantsListPair(registry, assistantKey, screen, space, railPlace, askedHere, paneAsk, k, agent)
    } }
    AssistantsHome(
        client, prefs, keyOpen, pairOpen, modifier,
        selectedKey = assistantKeyValue(assistantKey).takeIf { wide },
        onTabsAction = if (wide) null else remember(tabsFollow) { { assistantsListTabsAction(screen, space, railPlace, askedHere, paneAsk, returns, tabsFollow, chatOpen, currentKey, peopleKey, assistantKey, settingsStart) } },
        inboxCount = inboxCount,
        chatFor = remember(registry) { { pk: String -> assistantsListChat(registry, pk) } },
    )
}

private fun agentChatOpenPeople(
    client: HappierClient,
    sessions: androidx.compose.runtime.State<Any>,
    assistantSettings: androidx.compose.runtime.State<Any>,
    me: androidx.compose.runtime.State<Any>,
    assistantKey: androidx.compose.runtime.MutableState<String>,
    screen: androidx.compose.runtime.MutableState<Any>,
    space: androidx.compose.runtime.MutableState<Any>,
    railPlace: androidx.compose.runtime.MutableState<Any>,
    askedHere: androidx.compose.runtime.MutableState<Any>,
    paneAsk: MutableIntState,
    peopleKey: androidx.compose.runtime.MutableState<Any>,
    s: String,
) {
    openPeopleChat(client, sessions, assistantSettings, me, assistantKey, screen, space, railPlace, askedHere, paneAsk, peopleKey, s)
}

@Composable
private fun agentChatContent(
    ctl: ChatController,
    client: HappierClient,
    prefs: AppPrefs,
    onBack: () -> Unit,
    tabsFollow: Boolean,
    onOpenSession: (String) -> Unit,
    onMenu: () -> Unit,
    returns: SnapshotStateList<Any>,
    space: androidx.compose.runtime.MutableState<Any>,
    screen: androidx.compose.runtime.MutableState<Any>,
    chatOpen: androidx.compose.runtime.MutableState<Any>,
    currentKey: androidx.compose.runtime.MutableState<Any>,
    peopleKey: androidx.compose.runtime.MutableState<Any>,
    assistantKey: androidx.compose.runtime.MutableState<String>,
    settingsStart: androidx.compose.runtime.MutableState<Any>,
) {
    // A new controller drops this whole subtree, including the remembered open handler and
    // ChatScreen's own remembered state. That keeps one chat's state from carrying over into the
    // next.
    key(ctl) {
        // Session opens go through jump with the shell's navigation state instead of straight to
        // onOpenSession. This handler is rebuilt whenever tabsFollow or the onOpenSession instance
        // changes.
        val open = remember(tabsFollow, onOpenSession) { { path: String -> jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) { onOpenSession(path) } } }
        ChatScreen(client, ctl, prefs, onBack, onOpenSession = open, onMenu = onMenu)
    }
}

private fun chatlessPageOpenFirst(
    client: HappierClient,
    sessions: androidx.compose.runtime.State<Any>,
    assistantSettings: androidx.compose.runtime.State<Any>,
    assistantKey: androidx.compose.runtime.MutableState<String>,
    screen: androidx.compose.runtime.MutableState<Any>,
    space: androidx.compose.runtime.MutableState<Any>,
    railPlace: androidx.compose.runtime.MutableState<Any>,
    askedHere: androidx.compose.runtime.MutableState<Any>,
    paneAsk: MutableIntState,
    me: androidx.compose.runtime.State<Any>,
    peopleKey: androidx.compose.runtime.MutableState<Any>,
    currentKey: androidx.compose.runtime.MutableState<Any>,
    chatOpen: androidx.compose.runtime.MutableState<Any>,
    returns: SnapshotStateList<Any>,
    settingsStart: androidx.compose.runtime.MutableState<Any>,
    tabsFollow: Boolean,
    path: String,
) {
    // openChat runs as jump's block, with the same state holders and tabsFollow as chat-screen
    // session opens.
    jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) { openChat(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, path) }
}

private fun chatlessPageOpenSecond(
    client: HappierClient,
    sessions: androidx.compose.runtime.State<Any>,
    assistantSettings: androidx.compose.runtime.State<Any>,
    assistantKey: androidx.compose.runtime.MutableState<String>,
    screen: androidx.compose.runtime.MutableState<Any>,
    space: androidx.compose.runtime.MutableState<Any>,
    railPlace: androidx.compose.runtime.MutableState<Any>,
    askedHere: androidx.compose.runtime.MutableState<Any>,
    paneAsk: MutableIntState,
    me: androidx.compose.runtime.State<Any>,
    peopleKey: androidx.compose.runtime.MutableState<Any>,
    currentKey: androidx.compose.runtime.MutableState<Any>,
    chatOpen: androidx.compose.runtime.MutableState<Any>,
    returns: SnapshotStateList<Any>,
    settingsStart: androidx.compose.runtime.MutableState<Any>,
    tabsFollow: Boolean,
    path: String,
) {
    // Follows the same jump-then-openChat path as chatlessPageOpenFirst.
    jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow) { openChat(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, path) }
}
