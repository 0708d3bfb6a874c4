package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.localAssistantProfileRequest
import com.zenmerex.app.ui.assistants.localOpenPeopleChat
import com.zenmerex.app.ui.chat.ChatRegistry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Wraps the assistants list so that descendants can reach the profile-request flow and the
 * people-chat opener through composition locals instead of parameters.
 */
@Composable
private fun appShellContentAssistantsList(
    profileRequests: MutableStateFlow<String>,
    sessions: State<Map<String, SessionInfo>>,
    client: HappierClient,
    assistantSettings: State<JsonObject?>,
    me: State<People.Profile?>,
    assistantKey: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String?>,
    prefs: AppPrefs,
    registry: ChatRegistry,
    tabsFollow: Boolean,
    inboxCount: Int,
    returns: SnapshotStateList<Return>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    settingsStart: MutableState<String?>,
    modifier: Modifier,
    wide: Boolean,
) {
    // Keyed only on the values it reads directly, so the same lambda instance survives
    // recompositions and readers of localOpenPeopleChat are not recomposed needlessly. The other
    // state holders are read when the lambda runs.
    val openPeopleChat = remember(sessions, client, assistantSettings, me) {
        { key: String? ->
            assistantsListOpenPeopleChat(
                client,
                sessions,
                assistantSettings,
                me,
                assistantKey,
                screen,
                space,
                railPlace,
                askedHere,
                paneAsk,
                peopleKey,
                key
            )
        }
    }

    // Both locals are visible only inside this block, so they cover just the list content.
    CompositionLocalProvider(
        localAssistantProfileRequest provides profileRequests,
        localOpenPeopleChat provides openPeopleChat
    ) {
        assistantsListContent(
            client,
            prefs,
            registry,
            modifier,
            wide,
            tabsFollow,
            inboxCount,
            assistantKey,
            screen,
            space,
            railPlace,
            askedHere,
            paneAsk,
            returns,
            chatOpen,
            currentKey,
            peopleKey,
            settingsStart
        )
    }
}

/**
 * Mirrors the assistants-list wrapper, but routes people-chat opening through
 * agentChatOpenPeopleChat and binds to one session's controller.
 */
@Composable
private fun appShellContentAgentChat(
    profileRequests: MutableStateFlow<String>,
    sessions: State<Map<String, SessionInfo>>,
    client: HappierClient,
    assistantSettings: State<JsonObject?>,
    me: State<People.Profile?>,
    registry: ChatRegistry,
    assistantKey: MutableState<String>,
    screen: MutableState<Screen>,
    space: MutableState<Space>,
    railPlace: MutableState<String>,
    askedHere: MutableState<Boolean>,
    paneAsk: MutableIntState,
    peopleKey: MutableState<String?>,
    prefs: AppPrefs,
    tabsFollow: Boolean,
    returns: SnapshotStateList<Return>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<String>,
    settingsStart: MutableState<String?>,
    sid: String,
    onBack: () -> Unit,
    onOpenSession: (String) -> Unit,
    onMenu: (() -> Unit)? = null,
) {
    // Looked up once per sid. A new sid fetches a new controller, and recompositions with the same
    // sid reuse it.
    val ctl = remember(sid) { registry.forSession(sid) }
    // Same keying as the list variant, so the lambda stays stable while sid changes.
    val openPeopleChat = remember(sessions, client, assistantSettings, me) {
        { key: String? ->
            agentChatOpenPeopleChat(
                client,
                sessions,
                assistantSettings,
                me,
                assistantKey,
                screen,
                space,
                railPlace,
                askedHere,
                paneAsk,
                peopleKey,
                key
            )
        }
    }
    CompositionLocalProvider(
        localAssistantProfileRequest provides profileRequests,
        localOpenPeopleChat provides openPeopleChat
    ) {
        agentChatContent(
            ctl,
            client,
            prefs,
            onBack,
            tabsFollow,
            onOpenSession,
            onMenu,
            returns,
            space,
            screen,
            chatOpen,
            currentKey,
            peopleKey,
            assistantKey,
            settingsStart
        )
    }
}
