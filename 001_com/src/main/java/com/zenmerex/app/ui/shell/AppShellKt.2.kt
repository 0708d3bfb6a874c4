package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.ChatRegistry
import kotlinx.serialization.json.JsonObject

// Set the shell back to a saved spot.
private fun restore(
    spaceState: MutableState<Space>,
    screenState: MutableState<Screen>,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    spot: Spot,
) {
    // Every field is written, so nothing from the spot being left survives the restore.
    spaceState.value = spot.space
    screenState.value = spot.screen
    chatOpenState.value = spot.chatOpen
    currentKeyState.value = spot.workKey
    peopleKeyState.value = spot.peopleKey
    assistantKeyState.value = spot.assistantKey
    settingsStartState.value = spot.settingsStart
}

// Run [go] and record the move on the trail so back can undo it. A move that leaves the
// view unchanged is recorded only when [outside] is set. The trail keeps the last 30 moves.
internal fun jump(
    trail: SnapshotStateList<Return>,
    spaceState: MutableState<Space>,
    screenState: MutableState<Screen>,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    tabsFollowHidden: Boolean,
    outside: Boolean = false, // backing out of this move also calls the leave callback
    go: () -> Unit,
) {
    // Taken before [go] runs so back can return to exactly this spot.
    val before = spot(
        spaceState, screenState, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
        settingsStartState,
    )
    go()
    val after = spot(
        spaceState, screenState, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
        settingsStartState,
    )
    // Only a change in the visible view counts as a move, so key or flag changes that the view
    // ignores leave the trail untouched unless [outside] is set.
    if (outside || after.view(tabsFollowHidden) != before.view(tabsFollowHidden)) {
        // The spot after the move is stored as where it ends and the spot before as where back
        // returns.
        trail.add(Return(after, before, outside))
        // Oldest move goes first, so with 30 moves recorded, a 31st drops the earliest and back
        // can undo at most 30 steps.
        if (trail.size > 30) trail.removeAt(0)
    }
}

// Open a layer over the current screen. When the shell is off the chat screen and still
// stands where the last recorded move ended, the opening is folded into that move instead
// of recording a new one.
internal fun layer(
    trail: SnapshotStateList<Return>,
    screenState: MutableState<Screen>,
    tabsFollowHidden: Boolean,
    spaceState: MutableState<Space>,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    go: () -> Unit,
) {
    val standing = trail.lastOrNull()
    // Folding needs the last move to end where the shell stands now; if anything moved the view
    // since, a fresh move is recorded instead.
    if (screenState.value != Screen.Chat && standing != null &&
        standing.to.view(tabsFollowHidden) == spot(
            spaceState, screenState, chatOpenState, currentKeyState, peopleKeyState,
            assistantKeyState, settingsStartState,
        ).view(tabsFollowHidden)
    ) {
        go()
        // Only the end spot is replaced and the start is kept, so a single back undoes both the
        // move and the layer opened on top of it.
        trail[trail.lastIndex] =
            standing.copy(
                to = spot(
                    spaceState, screenState, chatOpenState, currentKeyState, peopleKeyState,
                    assistantKeyState, settingsStartState,
                ),
            )
    } else {
        jump(
            trail, spaceState, screenState, chatOpenState, currentKeyState, peopleKeyState,
            assistantKeyState, settingsStartState, tabsFollowHidden,
            go = go,
        )
    }
}

// Undo the last recorded move if the shell still stands where it ended; otherwise run
// [usual].
private fun goBack(
    trail: SnapshotStateList<Return>,
    sectionStates: SaveableStateHolder,
    onLeaveApp: (() -> Unit)?,
    tabsFollowHidden: Boolean,
    spaceState: MutableState<Space>,
    screenState: MutableState<Screen>,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    tabsState: MutableState<ChatTabs>,
    paneStates: Set<String>,
    usual: () -> Unit,
) {
    val back = trail.lastOrNull()
    // If the view no longer matches where the last move ended, that entry no longer applies, so it
    // stays on the trail and [usual] handles back.
    if (back == null || back.to.view(tabsFollowHidden) != spot(
            spaceState, screenState, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
            settingsStartState,
        ).view(tabsFollowHidden)
    ) {
        usual()
        return
    }
    // The entry is popped before restoring so the trail already reflects the undo when the state
    // writes land.
    trail.removeAt(trail.lastIndex)
    // Leaving a screen the move opened: drop that screen's saved state and the pane state
    // tied to the place being left.
    if (back.to.screen != Screen.Chat && back.to.screen != back.from.screen) {
        // Saved section state is keyed by the screen's name.
        sectionStates.removeState(back.to.screen.name)
        // Read before restore so it names the place being left, not the one returned to.
        val left = placeNow(screenState, spaceState, currentKeyState, peopleKeyState, assistantKeyState)
        forgetHere(tabsState, paneStates, sectionStates) { it != left }
    }
    restore(
        spaceState, screenState, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
        settingsStartState, back.from,
    )
    // Runs after restore and only for moves marked outside.
    if (back.outside && onLeaveApp != null) onLeaveApp()
}

// Open session [sid] as a recorded move; when [seq] is given the chat is told to jump to
// that message.
private fun diveTo(
    chatRegistry: ChatRegistry,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistant: State<JsonObject>,
    assistantKeyState: MutableState<String?>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean?>,
    paneAskState: MutableIntState,
    meState: State<People.Profile>,
    peopleKeyState: MutableState<String?>,
    currentKeyState: MutableState<String?>,
    chatOpenState: MutableState<Boolean>,
    trail: SnapshotStateList<Return>,
    settingsStartState: MutableState<String?>,
    tabsFollowHidden: Boolean,
    sid: String,
    seq: Long?,
) {
    // Set whether or not the jump below ends up recorded, so the chat sees the target message when
    // it opens.
    if (seq != null) chatRegistry.forSession(sid).jumpTo.value = seq
    jump(
        trail, spaceState, screenState, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState,
        settingsStartState, tabsFollowHidden,
        outside = false,
    ) {
        openChat(
            sid, client, sessions, assistant, assistantKeyState, screenState, spaceState,
            railPlaceState, askedHereState, paneAskState, meState, peopleKeyState, currentKeyState,
            chatOpenState,
        )
    }
}

// Back out of the last move, or when there is nothing to undo, go to the app list.
private fun backToApps(
    spaceState: MutableState<Space>,
    trail: SnapshotStateList<Return>,
    sectionStates: SaveableStateHolder,
    onLeaveApp: (() -> Unit)?,
    tabsFollowHidden: Boolean,
    screenState: MutableState<Screen>,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    tabsState: MutableState<ChatTabs>,
    paneStates: Set<String>,
) {
    // With nothing to undo, only the space changes to Apps and the trail stays as it is.
    goBack(
        trail, sectionStates, onLeaveApp, tabsFollowHidden, spaceState, screenState, chatOpenState, currentKeyState,
        peopleKeyState, assistantKeyState, settingsStartState, tabsState, paneStates,
    ) { spaceState.value = Space.Apps }
}

// When at least two tabs are open and one of them holds session [sid], show that tab,
// updated around the session's pane. Returns whether it did.
private fun showTabOf(
    tabsState: MutableState<ChatTabs>,
    pasts: Map<Int, Pair<List<Place>, List<Place>>>,
    past: SnapshotStateList<Place>,
    ahead: SnapshotStateList<Place>,
    inbox: ShellInbox,
    railPlaceState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    askedHereState: MutableState<Boolean?>,
    paneAskState: MutableIntState,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    client: HappierClient,
    sessions: State<Map<String, SessionInfo>>,
    assistant: State<JsonObject>,
    meState: State<People.Profile>,
    currentKeyState: MutableState<String?>,
    chatOpenState: MutableState<Boolean>,
    hereState: MutableState<Place>,
    sid: String,
): Boolean {
    // With a single tab there is nothing to switch to, so the caller handles the session its own
    // way.
    if (tabsState.value.tabs.size < 2) return false
    val tab = tabsState.value.tabs.firstOrNull { t -> t.panes.leaves.any { it.chat == sid } } ?: return false
    // Within the chosen tab the first pane holding [sid] is used; the lookup above already proved
    // one exists.
    val leaf = tab.panes.leaves.first { it.chat == sid }
    showTab(
        pasts, past, ahead, inbox, tabsState, railPlaceState, settingsStartState, screenState,
        spaceState, askedHereState, paneAskState, peopleKeyState, assistantKeyState, client,
        sessions, assistant, meState, currentKeyState, chatOpenState, hereState,
        tabsState.value.select(tab.id).update { replaceLeaf(leaf, it) },
    )
    return true
}

/**
 * A rail tap. Chats shows the chat screen, toggling the conversation panel when it is already
 * on screen on a wide layout; every other item opens its screen as a layer.
 */
private fun onRail(
    wide: Boolean,
    screenState: MutableState<Screen>,
    spaceState: MutableState<Space>,
    panelVisibleState: MutableState<Boolean>,
    railPlaceState: MutableState<String?>,
    askedHereState: MutableState<Boolean?>,
    paneAskState: MutableIntState,
    trail: SnapshotStateList<Return>,
    tabsFollowHidden: Boolean,
    chatOpenState: MutableState<Boolean>,
    currentKeyState: MutableState<String?>,
    peopleKeyState: MutableState<String?>,
    assistantKeyState: MutableState<String?>,
    settingsStartState: MutableState<String?>,
    item: RailItem,
) {
    when (item) {
        RailItem.Chats -> {
            // The panel toggles only on a wide layout when the Work chat screen is already
            // showing; any other tap makes it visible.
            if (screenState.value == Screen.Chat && spaceState.value == Space.Work && wide) {
                panelVisibleState.value = !panelVisibleState.value
            } else {
                panelVisibleState.value = true
            }
            // Chats sets state directly rather than through a recorded move, so back never undoes
            // this tap.
            screenState.value = Screen.Chat
            spaceState.value = Space.Work
        }

        RailItem.Inbox -> layer(trail, screenState, tabsFollowHidden, spaceState, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState, settingsStartState) { show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Inbox) }
        RailItem.Search -> layer(trail, screenState, tabsFollowHidden, spaceState, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState, settingsStartState) { show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Search) }
        RailItem.Folders -> layer(trail, screenState, tabsFollowHidden, spaceState, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState, settingsStartState) { show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Folders) }
        RailItem.Settings -> layer(trail, screenState, tabsFollowHidden, spaceState, chatOpenState, currentKeyState, peopleKeyState, assistantKeyState, settingsStartState) {
            // On a narrow layout Settings opens without a preselected page.
            if (!wide) settingsStartState.value = null
            show(screenState, spaceState, railPlaceState, askedHereState, paneAskState, Screen.Settings)
        }
    }
}
