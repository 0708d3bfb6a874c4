package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

/** A tab dragged from [d]'s window was dropped at [to]/[side]: take it into these tabs and show it. */
private fun handleTabDrop(
    inbox: ShellInbox,
    tabsState: MutableState<ChatTabs>,
    pasts: Map<String, SnapshotStateList<SessionSummary>>,
    past: SnapshotStateList<SessionSummary>,
    ahead: SnapshotStateList<SessionSummary>,
    railPlaceState: MutableState<RailPlace?>,
    settingsStartState: MutableState<SettingsSection?>,
    screenState: MutableState<Screen?>,
    spaceState: MutableState<SpaceSection?>,
    askedHereState: MutableState<String?>,
    paneAskState: MutableIntState,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    client: HappierClient,
    sessionsState: State<List<SessionSummary>>,
    assistantSettingsState: State<AssistantSettings?>,
    meState: State<JsonObject?>,
    currentKeyState: MutableState<Server?>,
    chatOpenState: MutableState<String?>,
    hereState: MutableState<String?>,
    d: TabDrag.Dragged,
    to: Int,
    side: DropSide,
) {
    // The new tabs are worked out before the source window is touched, so a rejected drop returns
    // here and leaves the dragged tab where it was. The flag passed with it is true only when the
    // tab was dragged from this same window, so takeTab can tell a move within these tabs from a
    // tab arriving from another window.
    val tabs = currentTabs(tabsState).takeTab(fromWindow(inbox, d), d.window == inbox, to, side)
        // The drop was not accepted.
        ?: return
    // Remove the tab from the window it was dragged out of.
    d.take(inbox)
    // This runs only once the drop was accepted and the tab was taken out of its source window, so
    // the tabs shown are the ones takeTab returned. A rejected drop never reaches this point and
    // changes neither window.
    showTab(pasts, past, ahead, inbox, tabsState, railPlaceState, settingsStartState, screenState, spaceState, askedHereState, paneAskState, peopleKeyState, assistantKeyState, client, sessionsState, assistantSettingsState, meState, currentKeyState, chatOpenState, hereState, tabs)
}

/** Draws the pane view of [leaf] for tab [tabId]. */
@Composable
private fun paneLeaf(
    tabId: Int,
    sessionsState: State<List<SessionSummary>>,
    client: HappierClient,
    assistantSettingsState: State<AssistantSettings?>,
    meState: State<JsonObject?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    sectionStates: SaveableStateHolder,
    paneStates: Set<Screen>,
    prefs: AppPrefs,
    controller: ChatController,
    tabsState: MutableState<ChatTabs>,
    tabsFollow: Boolean,
    onLeave: () -> Unit,
    screenState: MutableState<Screen?>,
    settingsStartState: MutableState<SettingsSection?>,
    returns: SnapshotStateList<Screen?>,
    spaceState: MutableState<SpaceSection?>,
    chatOpenState: MutableState<String?>,
    currentKeyState: MutableState<Server?>,
    inboxFeed: InboxFeed,
    inboxModel: InboxModel,
    inboxFailures: InboxFailures,
    inboxTab: MutableState<InboxFilter?>,
    registry: ChatRegistry?,
    railPlaceState: MutableState<RailPlace?>,
    askedHereState: MutableState<String?>,
    paneAskState: MutableIntState,
    plansRequestState: MutableState<String?>,
    settingsSectionState: MutableState<SettingsSection?>,
    onLogout: () -> Unit,
    historyAsksState: State<List<String>>,
    marks: Map<Screen?, () -> ImageVector?>,
    memoryAsk: MutableState<String?>,
    panelVisibleState: MutableState<Boolean?>,
    filmToOpenState: MutableState<String?>,
    gameToOpenState: MutableState<String?>,
    profileRequests: MutableStateFlow<Triple<String, String, () -> Unit>?>,
    leaf: PaneLeaf,
) {
    // Every argument is passed through unchanged and in the same order, except the last two.
    // PaneView takes [leaf] before [tabId], while this function lists [tabId] first. Keep that
    // order when adding or moving parameters, and remember that nothing here changes any state
    // itself.
    PaneView(sessionsState, client, assistantSettingsState, meState, peopleKeyState, assistantKeyState, sectionStates, paneStates, prefs, controller, tabsState, tabsFollow, onLeave, screenState, settingsStartState, returns, spaceState, chatOpenState, currentKeyState, inboxFeed, inboxModel, inboxFailures, inboxTab, registry, railPlaceState, askedHereState, paneAskState, plansRequestState, settingsSectionState, onLogout, historyAsksState, marks, memoryAsk, panelVisibleState, filmToOpenState, gameToOpenState, profileRequests, leaf, tabId)
}

/** Resizes the panel by a drag of [delta] pixels, keeping its width between [PanelNarrowest] and [widest]. */
private fun resizePanel(widest: Dp, density: Density, panelWidth: MutableState<Dp>, delta: Float) =
    // Clamp the live width, add the drag converted to dp, then clamp again.
    panelWidthOf(panelWidth)
        .coerceIn(PanelNarrowest, widest)
        .let { (it + with(density) { delta.toDp() }).coerceIn(PanelNarrowest, widest) }.let { setPanelWidth(panelWidth, it) }

/** Accessibility label of the chat panel's width control. */
private fun panelContentDescription(semantics: SemanticsPropertyReceiver) = run { semantics.contentDescription = "Ширина панели чатов" }
