package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

@Suppress("LongParameterList")
/**
 * Run keyboard and menu [ShellCommand]s in the shell.
 * @param ahead Forward history.
 * @param past Back history.
 * @param currentKey The visible chat's session id.
 * @param screen The visible screen.
 * @param space The visible app.
 * @param chatOpen Whether a chat is being viewed.
 * @param railPlace Where the rail last was.
 * @param askedHere Whether the current place has been asked for attention.
 * @param paneAsk Bumped to ask a pane to act.
 * @param returns Return stack.
 * @param tabsFollow Whether the tabs follow the shown place.
 * @param peopleKey The person pushed in People.
 * @param assistantKey The assistant that shows in Assistants.
 * @param settingsStart Where Settings opens to.
 * @param panelVisible Whether the side panel shows.
 * @param tabs The open chat tabs.
 * @param pasts The history saved per tab.
 * @param inbox The shell inbox.
 * @param client The Happier client.
 * @param sessions Every loaded session.
 * @param assistantSettings Account settings for assistants.
 * @param me The signed-in person.
 * @param here Where the app is.
 * @param travelling Whether a move is replaying history.
 * @param controllerSession The controller's session id, if any.
 */
class ShellCommandCollector(
    private val ahead: SnapshotStateList<Place>,
    private val past: SnapshotStateList<Place>,
    private val currentKey: MutableState<String?>,
    private val screen: MutableState<Screen>,
    private val space: MutableState<Space>,
    private val chatOpen: MutableState<Boolean>,
    private val railPlace: MutableState<String>,
    private val askedHere: MutableState<Boolean>,
    private val paneAsk: MutableIntState,
    private val returns: SnapshotStateList<Return>,
    private val tabsFollow: Boolean,
    private val peopleKey: MutableState<String?>,
    private val assistantKey: MutableState<String?>,
    private val settingsStart: MutableState<String?>,
    private val panelVisible: MutableState<Boolean>,
    private val tabs: MutableState<ChatTabs>,
    private val pasts: MutableMap<Int, Pair<List<Place>, List<Place>>>,
    private val inbox: ShellInbox,
    private val client: HappierClient,
    private val sessions: State<Map<String, SessionInfo>>,
    private val assistantSettings: State<JsonObject>,
    private val me: State<People.Profile?>,
    private val here: MutableState<Place>,
    private val travelling: MutableState<Boolean>,
    private val controllerSession: State<String?>,
) : FlowCollector<ShellCommand> {
    /**
     * Each emitted command is handled fully in this call before the flow delivers the next one.
     */
    override suspend fun emit(value: ShellCommand) {
        when (value) {
            ShellCommand.NewChat ->
                newChat(currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk)
            ShellCommand.Search ->
                layer(
                    returns, screen, tabsFollow, space, chatOpen, currentKey, peopleKey,
                    assistantKey, settingsStart,
                ) {
                    show(screen, space, railPlace, askedHere, paneAsk, Screen.Search)
                }
            ShellCommand.Settings ->
                layer(
                    returns, screen, tabsFollow, space, chatOpen, currentKey, peopleKey,
                    assistantKey, settingsStart,
                ) {
                    // Clear any start point before showing Settings, so this command always opens
                    // Settings at its default place.
                    settingsStart.value = null
                    show(screen, space, railPlace, askedHere, paneAsk, Screen.Settings)
                }
            ShellCommand.Folders ->
                layer(
                    returns, screen, tabsFollow, space, chatOpen, currentKey, peopleKey,
                    assistantKey, settingsStart,
                ) {
                    show(screen, space, railPlace, askedHere, paneAsk, Screen.Folders)
                }
            ShellCommand.Inbox ->
                layer(
                    returns, screen, tabsFollow, space, chatOpen, currentKey, peopleKey,
                    assistantKey, settingsStart,
                ) {
                    show(screen, space, railPlace, askedHere, paneAsk, Screen.Inbox)
                }
            ShellCommand.TogglePanel ->
                panelVisible.value = !panelVisible.value
            ShellCommand.NewTab ->
                newTab(
                    space, tabs, pasts, past, ahead, inbox, railPlace, settingsStart, screen,
                    askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
                    assistantSettings, me, currentKey, chatOpen, here,
                )
            ShellCommand.NextTab ->
                if (tabs.value.tabs.size > 1) {
                    showTab(
                        pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen, space,
                        askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
                        assistantSettings, me, currentKey, chatOpen, here, tabs.value.step(1),
                    )
                }
            ShellCommand.PreviousTab ->
                if (tabs.value.tabs.size > 1) {
                    showTab(
                        pasts, past, ahead, inbox, tabs, railPlace, settingsStart, screen, space,
                        askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
                        assistantSettings, me, currentKey, chatOpen, here, tabs.value.step(-1),
                    )
                }
            ShellCommand.CloseTab ->
                dropTab(
                    pasts, past, ahead, inbox, tabs, space, railPlace, settingsStart, screen,
                    askedHere, paneAsk, peopleKey, assistantKey, client, sessions,
                    assistantSettings, me, currentKey, chatOpen, here, tabs.value.activeTab.id,
                )
            ShellCommand.Back ->
                stepBack(past, ahead, here, travelling, railPlace, screen, currentKey, space, peopleKey, assistantKey)
            ShellCommand.Forward ->
                if (ahead.isNotEmpty()) {
                    // Push the current place onto back history before popping forward history, so
                    // a later Back returns here.
                    past.add(here.value)
                    // removeAt(lastIndex) takes the most recently stored forward place, treating
                    // ahead as a stack.
                    travel(
                        travelling, railPlace, screen, currentKey, space, peopleKey, assistantKey,
                        ahead.removeAt(ahead.lastIndex),
                    )
                }
            ShellCommand.NextChat, ShellCommand.PreviousChat -> {
                // Unarchived work chats, newest activity first.
                val order = sessions.value.values
                    .filter { !it.inArchive && isWork(it) }
                    .sortedByDescending { it.lastActivityAt }
                    .map { it.id }
                // Without unarchived work chats, NextChat and PreviousChat do nothing.
                if (order.isNotEmpty()) {
                    // The controller's session takes precedence over the visible chat. When
                    // neither is in the order, at is -1 and the newest chat opens.
                    val at = order.indexOf(controllerSession.value ?: currentKey.value)
                    // mod keeps the index in range in both directions. With 3 chats, next from
                    // index 2 gives (3).mod(3) = 0, and previous from index 0 gives (-1).mod(3) =
                    // 2.
                    val step = if (value == ShellCommand.NextChat) 1 else -1
                    openWorkChat(
                        currentKey, screen, space, chatOpen, railPlace, askedHere, paneAsk,
                        order[if (at < 0) 0 else (at + step).mod(order.size)],
                    )
                }
            }
        }
    }
}
