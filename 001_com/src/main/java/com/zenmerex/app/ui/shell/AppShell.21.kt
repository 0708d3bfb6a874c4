package com.zenmerex.app.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.Game
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MediaRow
import com.zenmerex.app.core.sync.MeProfile
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import kotlinx.coroutines.flow.MutableStateFlow

// Content of the pane's AnimatedContent for the place being shown: every place of every
// leaf gets its own saveable state slot, and the pane body is drawn on the layer that
// fits the place.
@Composable
private fun AnimatedContentScope.PaneView(
    tabId: Int,
    leaf: PaneLeaf,
    sectionStates: SaveableStateHolder,
    paneStates: MutableSet<String>,
    client: HappierClient,
    prefs: AppPrefs,
    sessions: State<List<Session>>,
    assistantSettings: State<AssistantSettings?>,
    me: State<MeProfile?>,
    controller: ChatController,
    tabs: MutableState<List<TabState>>,
    tabsFollow: Boolean,
    onLeave: () -> Unit,
    screen: MutableState<String>,
    settingsStart: MutableState<String>,
    returns: SnapshotStateList<String?>,
    space: MutableState<String>,
    chatOpen: MutableState<Boolean>,
    currentKey: MutableState<MessengerKey?>,
    peopleKey: MutableState<MessengerKey?>,
    assistantKey: MutableState<MessengerKey?>,
    inboxFeed: InboxFeed?,
    inboxModel: InboxModel,
    inboxFailures: InboxFailures?,
    inboxTab: MutableState<InboxTab>,
    registry: ChatRegistry,
    railPlace: MutableState<String?>,
    askedHere: MutableState<Set<String>>,
    paneAsk: MutableIntState,
    plansRequest: MutableState<Int>,
    settingsSection: MutableState<String>,
    onLogout: () -> Unit,
    historyAsks: State<Int>,
    marks: Map<String, Int>,
    memoryAsk: MutableState<Int>,
    panelVisible: MutableState<Boolean>,
    filmToOpen: MutableState<MediaRow?>,
    gameToOpen: MutableState<Game?>,
    profileRequests: MutableStateFlow<String?>,
    shown: String,
) {
    // The slot key is remembered so the saved states of this pane can be found later.
    val saved = paneState(tabId, leaf.id, shown).also { paneStates.add(it) }
    // Any rememberSaveable state inside the body is stored under this key, so coming back to the
    // same place in this leaf of this tab brings its state back.
    sectionStates.SaveableStateProvider(saved) {
        // Only these four exact strings count as shell pages; any other "@" place falls through to
        // the space and layer test below.
        val page = shown == "@settings" || shown == "@inbox" ||
            shown == "@search" || shown == "@folders"
        // Places that are neither a shell page nor a space sit on their own layer.
        val layered: @Composable (@Composable () -> Unit) -> Unit =
            if (!page && TabPages.spaceOf(shown) == null) {
                { content -> Box(Modifier.fillMaxSize()) { content() } }
            } else {
                { content -> content() }
            }
        // Pages and spaces go straight into the animated slot with no extra layout node; for
        // example, "@inbox" is drawn without the Box.
        layered {
            // Arguments are positional, and several share a type (screen, settingsStart, space and
            // settingsSection are all MutableState<String>), so a swapped order still compiles but
            // wires the wrong state.
            PaneBody(
                page, shown, client, prefs, sessions, assistantSettings, me, controller, leaf,
                tabs, tabsFollow, tabId, sectionStates, paneStates, onLeave, screen,
                settingsStart, returns, space, chatOpen, currentKey, peopleKey, assistantKey,
                inboxFeed, inboxModel, inboxFailures, inboxTab, registry, railPlace, askedHere,
                paneAsk, plansRequest, settingsSection, onLogout, historyAsks, marks, memoryAsk,
                panelVisible, filmToOpen, gameToOpen, profileRequests,
            )
        }
    }
}
