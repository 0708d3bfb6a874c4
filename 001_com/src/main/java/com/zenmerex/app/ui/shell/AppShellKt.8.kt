package com.zenmerex.app.ui.shell

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.sectionTransition
import com.zenmerex.app.ui.folders.FoldersScreen
import com.zenmerex.app.ui.sessions.InboxScreen
import com.zenmerex.app.ui.sessions.SearchScreen
import com.zenmerex.app.ui.settings.SettingsScreen

// The section shown beside the chat: settings, inbox, search or folders. Chat draws nothing here.
@Composable
private fun sectionContent(
    shown: Screen,
    client: HappierClient,
    inboxFeed: InboxFeed,
    back: () -> Unit,
    tabsFollow: Boolean,
    sessions: State<List<ListSession>>,
    assistantSettings: State<AssistantSettings?>,
    me: State<ServerMe?>,
    inboxModel: InboxModel,
    inboxFailures: InboxFailures,
    inboxTab: MutableState<InboxTab>,
    tabsInMenu: Boolean,
    registry: ChatRegistry,
    prefs: AppPrefs,
    assistantKey: MutableState<String?>,
    screen: MutableState<Screen>,
    space: MutableState<Any?>,
    railPlace: MutableState<Space?>,
    askedHere: MutableState<MutableSet<String>>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<Any?>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Any?>,
    returns: SnapshotStateList<Any?>,
    settingsStart: MutableState<String?>,
    plansRequest: MutableState<Any?>,
    settingsSection: MutableState<String>,
    onLogout: () -> Unit,
    historyAsks: State<Int>,
) {
    // Branches on shown rather than reading screen.value, so the section drawn follows whatever
    // value the caller passes in.
    when (shown) {
        Screen.Settings -> {
            // A pending settingsStart wins over the remembered settingsSection; the remembered
            // section is used only while settingsStart is null.
            val section = getSettingsStart(settingsStart) ?: getSettingsSection(settingsSection)
            // A new history ask or another section rebuilds the settings screen.
            key(getHistoryAsks(historyAsks), section) {
                // embedded is always true here, because this settings screen is drawn inside the
                // shell beside the chat.
                SettingsScreen(prefs, client, back, onLogout, section, embedded = true)
            }
        }
        // Each inbox callback gets the whole shell state, so opening a session, jumping to a
        // target or starting a request changes screen, space and the return list together.
        Screen.Inbox -> InboxScreen(
            client,
            inboxFeed,
            back,
            { sid: String ->
                inboxOpenSession(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, returns, settingsStart, tabsFollow, sid)
            },
            { target: String ->
                inboxJump(settingsStart, screen, space, railPlace, askedHere, paneAsk, returns, chatOpen, currentKey, peopleKey, assistantKey, tabsFollow, target)
            },
            { request: String ->
                inboxStart(client, sessions, plansRequest, space, screen, returns, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, tabsFollow, request)
            },
            inboxModel,
            inboxFailures,
            tab = inboxTab,
            tabsInMenu = tabsInMenu,
        )
        // The two strings given to each callback are passed on unchanged and in the same order.
        Screen.Search -> SearchScreen(
            client,
            back,
            { first: String, second: String ->
                searchOpenHit(registry, client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, returns, settingsStart, tabsFollow, first, second)
            },
            { sid: String, target: String ->
                searchOpen(registry, currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, returns, peopleKey, assistantKey, settingsStart, tabsFollow, sid, target)
            },
        )
        Screen.Folders -> FoldersScreen(
            client,
            prefs,
            back,
            { sid: String ->
                folderOpenSession(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, returns, peopleKey, assistantKey, settingsStart, tabsFollow, sid)
            },
            { sid: String, target: String ->
                folderOpenChat(registry, currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk, returns, peopleKey, assistantKey, settingsStart, tabsFollow, sid, target)
            },
        )
        // Chat is listed here so the when stays exhaustive over Screen.
        Screen.Chat -> Unit
    }
}

/**
 * Calls section directly without adding a layout of its own.
 */
@Composable
private fun sectionHost(
    section: @Composable () -> Unit,
) {
    section()
}

/**
 * This has the same body as selectPaneSession; both only set currentKey to sid.
 */
private fun selectSession(
    sid: String,
    currentKey: MutableState<String>,
) {
    setCurrentKey(currentKey, sid)
}

/**
 * Panes reuse sectionTransition, so they animate the same way as the sections beside the chat.
 */
private fun paneTransition(
    scope: AnimatedContentTransitionScope<*>,
): ContentTransform {
    return sectionTransition(scope)
}

private fun jumpToSession(
    currentKey: MutableState<String>,
    returns: SnapshotStateList<Any?>,
    space: MutableState<Any?>,
    screen: MutableState<Screen>,
    chatOpen: MutableState<Any?>,
    peopleKey: MutableState<Any?>,
    assistantKey: MutableState<String?>,
    settingsStart: MutableState<String?>,
    tabsFollow: Boolean,
    sid: String,
) {
    // The session is chosen in the trailing block, so appShellContentJump controls when currentKey
    // becomes sid relative to its own updates to returns, space and screen.
    appShellContentJump(
        list = returns,
        space = space,
        screen = screen,
        chatOpen = chatOpen,
        currentKey = currentKey,
        peopleKey = peopleKey,
        assistantKey = assistantKey,
        settingsStart = settingsStart,
        tabsFollow = tabsFollow,
    ) {
        selectSession(sid, currentKey)
    }
}

// Tab pages are keyed by their own name; any other key resolves to its space.
private fun paneContentKey(
    client: HappierClient,
    sessions: State<List<ListSession>>,
    assistantSettings: State<AssistantSettings?>,
    me: State<ServerMe?>,
    peopleKey: MutableState<Any?>,
    assistantKey: MutableState<String?>,
    it: String,
): Any? {
    return if (TabPages.isPage(it)) it else spaceOf(client, sessions, assistantSettings, me, peopleKey, assistantKey, it)
}

/**
 * Opening a chat and opening a session take the same route through openChat with identical
 * arguments.
 */
private fun openPaneChat(
    client: HappierClient,
    sessions: State<List<ListSession>>,
    assistantSettings: State<AssistantSettings?>,
    assistantKey: MutableState<String?>,
    screen: MutableState<Screen>,
    space: MutableState<Any?>,
    railPlace: MutableState<Space?>,
    askedHere: MutableState<MutableSet<String>>,
    paneAsk: MutableIntState,
    me: State<ServerMe?>,
    peopleKey: MutableState<Any?>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Any?>,
    id: String,
) {
    openChat(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, id)
}

/**
 * This has the same body as openPaneChat, so the two stay in step only if both are edited
 * together.
 */
private fun openPaneSession(
    client: HappierClient,
    sessions: State<List<ListSession>>,
    assistantSettings: State<AssistantSettings?>,
    assistantKey: MutableState<String?>,
    screen: MutableState<Screen>,
    space: MutableState<Any?>,
    railPlace: MutableState<Space?>,
    askedHere: MutableState<MutableSet<String>>,
    paneAsk: MutableIntState,
    me: State<ServerMe?>,
    peopleKey: MutableState<Any?>,
    currentKey: MutableState<String>,
    chatOpen: MutableState<Any?>,
    id: String,
) {
    openChat(client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, id)
}

private fun selectAssistant(
    assistantKey: MutableState<String?>,
    it: String,
) {
    setAssistantKey(assistantKey, it)
}

private fun selectPaneSession(
    sid: String,
    currentKey: MutableState<String>,
) {
    setCurrentKey(currentKey, sid)
}

/**
 * Only leaf.id is read from the leaf, and the value withChat returns is handed back.
 */
private fun putChatInLeaf(
    leaf: PaneLeaf,
    sid: String,
    it: ChatPanes,
): ChatPanes {
    return it.withChat(leaf.id, sid)
}
