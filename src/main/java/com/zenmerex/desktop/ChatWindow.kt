package com.zenmerex.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.ChatScreen
import com.zenmerex.app.ui.chat.HoveredMessage
import com.zenmerex.app.ui.chat.LocalChatRegistry
import com.zenmerex.app.ui.chat.LocalForwarder
import com.zenmerex.app.ui.chat.LocalRecipientAuthorization
import com.zenmerex.app.ui.chat.LocalRecipientCreator
import com.zenmerex.app.ui.chat.TalkLayer
import com.zenmerex.app.ui.LocalTalkHost
import com.zenmerex.app.ui.TalkHostWindow
import com.zenmerex.app.ui.screenPart
import com.zenmerex.app.ui.media.LocalOpenPlayingChat
import com.zenmerex.app.ui.people.PeopleChat
import com.zenmerex.app.ui.shell.ChatPanes
import com.zenmerex.app.ui.shell.ChatTabStrip
import com.zenmerex.app.ui.shell.ChatTabs
import com.zenmerex.app.ui.shell.ChatTabsOpen
import com.zenmerex.app.ui.shell.DropSide
import com.zenmerex.app.ui.shell.LocalTearOffTab
import com.zenmerex.app.ui.shell.LocalWindowOnScreen
import com.zenmerex.app.ui.shell.NewTabPage
import com.zenmerex.app.ui.shell.PaneGrid
import com.zenmerex.app.ui.shell.PaneLeaf
import com.zenmerex.app.ui.shell.PaneMoves
import com.zenmerex.app.ui.shell.paneTitle
import com.zenmerex.app.ui.shell.tabTitle
import java.awt.MouseInfo
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * A chat window: a browser-style tab strip over the active tab's pane grid, each pane showing a chat.
 */
@Composable
fun ApplicationScope.ChatWindow(
    container: DesktopContainer,
    client: HappierClient,
    registry: ChatRegistry,
    model: ChatWindowModel,
    icon: ImageBitmap,
    onEmpty: () -> Unit,
    onTearOff: (ChatPanes) -> Unit,
) {
    val sessions by client.sessions.collectAsState()
    val assistantSettings by client.accountSettings.collectAsState()
    val me by client.me.collectAsState()
    // Names by id, for the tab and pane titles.
    val names by client.names.collectAsState()

    // The title of a chat, as the tab strip and the title bar show it.
    fun chatTitle(chat: String): String = paneTitle(chat, sessions, assistantSettings, me?.id, names)

    val tabs = model.tabs
    // The active tab's pane tree.
    val panes = tabs.activeTab.panes

    val locked by container.lock.locked.collectAsState()
    // Every new chat window opens at this size.
    val size = DpSize(860.dp, 900.dp)
    val at = model.at
    // The pointer lands 120 dp in from the left and 16 dp down, inside the title bar; a pointer at
    // (500, 300) puts the window at (380, 284).
    val position = if (at != null) WindowPosition.Absolute((at.x - 120).dp, (at.y - 16).dp) else WindowPosition.PlatformDefault
    // rememberWindowState reads position and size only on first composition, so a later model.at
    // does not move an open window.
    val state = rememberWindowState(position = position, size = size)
    // On Windows, with the custom title bar pref on, this window draws its own frame.
    val ownFrame = remember { PlatformInfo.isWindows && container.desktopPrefs.customTitleBar }
    // The delayed close in leave runs in this scope, which is cancelled when ChatWindow leaves
    // composition, so a pending onEmpty is dropped with it.
    val scope = rememberCoroutineScope()
    val title =
        if (locked) "ZenmeRex" else tabTitle(tabs.activeTab, ::chatTitle) + " — ZenmeRex"
    val painter = remember { AppIcon(icon) }
    Window(
        onCloseRequest = onEmpty,
        state = state,
        title = title,
        icon = painter,
        undecorated = ownFrame,
        onPreviewKeyEvent = {
            // Tab shortcuts are taken here, before the focused child sees the key.
            if (lockedKeys(container, it)) return@Window true
            if (it.type == KeyEventType.KeyDown && it.isCtrlPressed) when {
                // Close the active tab (browser-style); the last one closes the window.
                it.key == Key.W -> { closeTab(model, onEmpty, model.tabs.activeTab.id); true }
                // "pick" marks a pane that shows the new-tab page instead of a chat.
                it.key == Key.T -> { model.tabs = model.tabs.add(ChatPanes.single("pick")); true }
                it.key == Key.PageDown -> { model.tabs = model.tabs.step(1); true }
                it.key == Key.PageUp -> { model.tabs = model.tabs.step(-1); true }
                // Cycle the tabs like a browser; Shift reverses.
                it.key == Key.Tab -> { model.tabs = model.tabs.step(if (it.isShiftPressed) -1 else 1); true }
                // Reply to the hovered message; Ctrl+Shift+R is left alone.
                it.key == Key.R && !it.isShiftPressed -> HoveredMessage.reply()
                else -> false
            } else false
        },
    ) {
        // Set once the native frame is ready; until then the title bar sits in a Compose drag area.
        val framed = remember { mutableStateOf(false) }
        // The same hit-test object goes to installChatWindow and, through LocalTitleBarHits, to the
        // title bar content.
        val hits = remember { TitleBarHitTest() }
        LaunchedEffect(Unit) {
            installChatWindow(framed, ownFrame, hits)
        }
        // Whether the window is actually visible to the user: shown, active and not minimized.
        val onScreen = remember(window) {
            { window.isVisible && window.isActive && (window.extendedState and java.awt.Frame.ICONIFIED) == 0 }
        }
        // Keyed on the window, so the listeners are removed from the old window before any new one
        // gets them.
        DisposableEffect(window) {
            val events = WindowActivationListener(model)
            val shown = object : ComponentAdapter() {
                override fun componentShown(e: ComponentEvent) {
                    // Focus goes into the window as soon as it is shown, so keyboard input reaches
                    // it without a click first.
                    e.component.requestFocus()
                }
            }
            window.addWindowListener(events); window.addComponentListener(shown)
            onDispose { window.removeWindowListener(events); window.removeComponentListener(shown) }
        }
        // Keyed on the counter value; a request that does not change raise does not re-fire.
        LaunchedEffect(model.raise) {
            // raise is a counter, so every increment relaunches the effect and raises again; the
            // initial 0 does not raise.
            if (model.raise > 0) window.toFront()
        }
        // Lets the talk layer ask for this window to be raised.
        val talkHost = remember { TalkHostWindow { model.raise++ } }
        CompositionLocalProvider(
            LocalAppWindow provides window,
            LocalDesktop provides container,
            LocalTitleBarHits provides hits,
            LocalTearOffTab provides onTearOff,
            LocalWindowOnScreen provides onScreen,
            LocalForwarder provides registry::forward,
            LocalRecipientCreator provides registry::createShareChat,
            LocalRecipientAuthorization provides { registry.shareActive },
            LocalChatRegistry provides registry,
            LocalOpenPlayingChat provides { sid -> model.tabs = model.tabs.add(ChatPanes.single(sid)) },
            LocalTalkHost provides talkHost,
        ) {
            DesktopThemed(container) {
            // The tab strip, placed in the title bar or above the panes.
            val strip: @Composable (Modifier) -> Unit = { mod ->
                ChatTabStrip(
                    tabs = tabs, model = model, titleOf = ::chatTitle,
                    onSelect = { model.tabs = model.tabs.select(it) }, onClose = { closeTab(model, onEmpty, it) },
                    onNew = { model.tabs = model.tabs.add(ChatPanes.single("pick")) },
                    // Open a chat in a tab's focused pane; a null tab opens it in a fresh tab.
                    onAssign = { tabId, chat ->
                        model.tabs = if (tabId == null) model.tabs.add(ChatPanes.single(chat))
                        else model.tabs.select(tabId).update { it.withChat(it.focused, chat) }
                    },
                    // Drop a dragged tab at an index: a move within this strip, or an add from another window.
                    onTabDrag = { t, index, here ->
                        model.tabs = if (here) model.tabs.move(t.id, index) else model.tabs.add(t.panes, index)
                    },
                    // A tab that went to another window leaves this one.
                    onSpawn = { leave(model, scope, onEmpty, model.tabs.close(it)) },
                    // Tear a tab off into its own window; a lone tab just moves this window with the pointer.
                    onSpawnTab = { t ->
                        if (model.tabs.tabs.size > 1) {
                            // With more than one tab, close never returns null, so closeTab only
                            // drops this tab and does not call onEmpty; the panes are handed to
                            // the new window first.
                            onTearOff(t.panes); closeTab(model, onEmpty, t.id)
                        } else followPointer(state)
                    },
                    // A chat dragged in lands as its own tab.
                    onAddChat = { sid, index -> model.tabs = model.tabs.add(ChatPanes.single(sid), index) },
                    modifier = mod,
                    // Only chat tabs belong in this window.
                    capabilities = { it.chatsOnly },
                )
            }
            Column(Modifier.fillMaxSize()) {
                if (ownFrame) {
                    // The own frame's title bar; the lock screen shows only the app title.
                    val bar: @Composable () -> Unit = {
                        if (locked) {
                            ChatTitleBar(window, state, "ZenmeRex", onEmpty)
                        } else {
                            ChatTitleBar(window, state, tabTitle(tabs.activeTab, ::chatTitle), onEmpty, strip)
                        }
                    }
                    // Before installChatWindow has framed it, the bar is wrapped so the undecorated
                    // window can still be dragged.
                    if (framed.value) bar() else WindowDraggableArea { bar() }
                } else if (!locked) strip(Modifier.fillMaxWidth()) // no tab strip on the lock screen
                // weight(1f) gives the panes all the height left below the title bar or the tab
                // strip.
                Box(Modifier.fillMaxWidth().weight(1f).zoomByCtrlWheel(container.prefs)) {
                Locked(container) {
                    Box(Modifier.fillMaxSize()) {
                    val moves = PaneMoves(
                        onMove = { from, to, side -> model.tabs = model.tabs.update { it.move(from, to, side) } },
                        release = { leaf ->
                            // The tab is fixed now; the pane leaves when the returned action runs.
                            val tabId = model.tabs.activeTab.id
                            val take = { leave(model, scope, onEmpty, model.tabs.withoutPane(tabId, leaf.id)) }
                            take
                        },
                        onTornOff = { leaf, take ->
                            // A lone pane in a lone tab is the whole window: just follow the pointer.
                            if (model.tabs.tabs.size == 1 && model.tabs.activeTab.panes.leaves.size == 1)
                                followPointer(state)
                            else {
                                // Its chat goes to the new window, then the pane leaves here.
                                onTearOff(ChatPanes.single(leaf.chat)); take()
                            }
                        },
                        // Whether a dragged tab can be taken into this window.
                        canTakeTab = { d ->
                            d.tab.chatsOnly &&
                                model.tabs.takeTab(d.tab, d.window == model, panes.focused, DropSide.Right) != null
                        },
                        // A dragged chat tab dropped onto a pane joins this tab beside it.
                        onTab = { d, to, side ->
                            if (d.tab.chatsOnly) {
                                // takeTab returns null when the tab cannot be placed here; the
                                // source window's take only runs on a non-null result, so a
                                // refused drop leaves the tab where it was.
                                model.tabs.takeTab(d.tab, d.window == model, to, side)?.let { next ->
                                    d.take(model); model.tabs = next
                                }
                            }
                        },
                    )
                    PaneGrid(
                        panes,
                        onFocus = { id -> model.tabs = model.tabs.update { it.focus(id) } },
                        onResize = { split, index, delta -> model.tabs = model.tabs.update { it.resize(split, index, delta) } },
                        onDrop = { pane, side, chat ->
                            model.tabs = model.tabs.update { it.split(pane, side, chat) }
                        },
                        onClose = { id -> model.tabs = model.tabs.update { it.close(id) } },
                        modifier = Modifier.fillMaxSize().screenPart(),
                        moves = moves,
                    ) { leaf ->
                        if (leaf.chat == "pick") ChatWindowNewTabPage(client, container.prefs, registry, model, leaf)
                        else {
                        // A session that is not in the map yet is shown as a normal chat screen.
                        val info = sessions[leaf.chat]
                        if (info != null && People.isChat(info)) CompositionLocalProvider(LocalChatRegistry provides registry) {
                            PeopleChat(client, leaf.chat, onOpenSession = { sid -> model.tabs = model.tabs.update { it.withChat(leaf.id, sid) } }, prefs = container.prefs)
                        }
                        else {
                            val chat = leaf.chat
                            // Keyed on the pane's chat, so switching the pane to another session
                            // fetches that session's controller instead of reusing the old one.
                            val controller = remember(chat) { controllerFor(registry, chat) }
                            // A new controller gets a fresh screen.
                            key(controller) {
                            ChatScreen(
                                client,
                                controller,
                                prefs = container.prefs,
                                onOpenSession = { sid ->
                                    model.tabs = model.tabs.update { it.withChat(leaf.id, sid) }
                                },
                            )
                            }
                        }
                        }
                    }
                    // Drawn after the pane grid in the same Box, so the talk layer sits on top of
                    // the panes.
                    TalkLayer(client, container.prefs, talkHost)
                    }
                }
                }
            }
            }
        }
    }
}

/** The new-tab page shown in a "pick" pane: recent chats and launch options. */
@Composable
fun ChatWindowNewTabPage(
    client: HappierClient,
    prefs: AppPrefs,
    registry: ChatRegistry,
    model: ChatWindowModel,
    leaf: PaneLeaf,
) {
    // Captured now: the callbacks can run after the user has switched to another tab.
    val tabId = model.tabs.activeTab.id
    // Opens into the captured tab and this pane, not into whichever tab is active when the pick
    // happens.
    NewTabPage(client, prefs, onPick = { sid -> model.tabs = ChatTabsOpen.open(model.tabs, tabId, leaf.id, sid) }, onLaunch = { machine, path ->
        // Seed the new-chat controller with the chosen machine and path.
        registry.newChat().setLaunch { it.copy(machineId = machine, directory = path) }
        // Show the new chat in this pane.
        model.tabs = ChatTabsOpen.open(model.tabs, tabId, leaf.id, "new")
    })
}

// A "new" pane gets the registry's new-chat controller; any other chat its session's controller.
private fun controllerFor(registry: ChatRegistry, chat: String): ChatController =
    if (chat == "new") registry.newChat() else registry.forSession(chat)

// Close a tab; closing the last one ends the window.
private fun closeTab(model: ChatWindowModel, onEmpty: () -> Unit, id: Int) {
    // close returns null when the tab was the last one.
    val next = model.tabs.close(id)
    if (next == null) onEmpty() else model.tabs = next
}

// Move a floating window under the pointer.
private fun followPointer(state: WindowState) {
    // MouseInfo.getPointerInfo can return null when no pointer is available; the window then stays
    // put.
    val at = MouseInfo.getPointerInfo()?.location ?: return
    // Only a floating window moves; a maximized or fullscreen one keeps its placement.
    if (state.placement == WindowPlacement.Floating)
        state.position = WindowPosition.Absolute((at.x - 120).dp, (at.y - 16).dp)
}

// Apply the tabs left after a tab or pane went elsewhere; with none left, the window closes shortly after.
private fun leave(model: ChatWindowModel, scope: CoroutineScope, onEmpty: () -> Unit, next: ChatTabs?) {
    // A null next means nothing is left in this window.
    if (next != null) {
        model.tabs = next
    } else scope.launch { delay(300); onEmpty() }
}
