package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.shell.AppShell
import com.zenmerex.app.ui.shell.ChatPanes
import com.zenmerex.app.ui.shell.ChatTabs
import java.awt.Frame
import java.awt.MouseInfo
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Composable
private fun SignedIn(
    container: DesktopContainer,
    client: HappierClient,
    shared: ChatRegistry?,
) {
    val outbox by container.outbox.collectAsState()
    // A shared registry is used as given; otherwise one is kept per client and outbox pair, so a
    // change to either builds a new registry.
    val registry = shared
        ?: remember(client, outbox) {
            ChatRegistry(
                env = container.chatEnv,
                prefs = container.prefs,
                client = client,
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
                outbox = outbox,
                // True while this client is still the container's signed-in one.
                purgeOnDispose = { container.client.value === client },
            )
        }
    AppShell(container.prefs, client, registry, container.inbox,
        onLogout = remember(registry, container) { { registry.dispose(); container.logout() } },
        servers = container.servers)
}

/**
 * Raises the window that already shows this chat, focusing its tab and pane, or
 * opens a new window with the chat as its only tab.
 */
private fun openChatWindow(
    chatWindows: SnapshotStateList<ChatWindowModel>,
    windowKeys: MutableIntState,
    sessionId: String,
) {
    val open = chatWindows.firstOrNull { it.shows(sessionId) }
    if (open == null) {
        // Window keys only grow, so a new window never reuses a closed one's key.
        chatWindows.add(ChatWindowModel(++windowKeys.intValue, ChatTabs.single(sessionId)))
        return
    }
    val tab = open.tabs.tabs.first { t -> t.panes.leaves.any { it.chat == sessionId } }
    val leaf = tab.panes.leaves.first { it.chat == sessionId }
    open.tabs = open.tabs.select(tab.id).update { it.focus(leaf) }
    open.raise++
}

/** Opens the torn-off panes in a new window placed under the pointer. */
private fun tearOff(
    chatWindows: SnapshotStateList<ChatWindowModel>,
    windowKeys: MutableIntState,
    panes: ChatPanes,
) {
    // Without pointer info the location is null.
    chatWindows.add(ChatWindowModel(++windowKeys.intValue, ChatTabs.of(panes), MouseInfo.getPointerInfo()?.location))
}

/** Shows the main window, restoring it if minimized, and brings it to the front. */
private fun show(
    visible: MutableState<Boolean>,
    frame: MutableState<Frame?>,
    from: String,
) {
    WindowJournal.command("main", "open — $from")
    visible.value = true
    frame.value?.let { f ->
        SwingUtilities.invokeLater {
            // Only the iconified bit is cleared, so a maximized window comes back maximized
            // (MAXIMIZED_BOTH | ICONIFIED becomes MAXIMIZED_BOTH).
            if (f.extendedState and Frame.ICONIFIED != 0) {
                f.extendedState = f.extendedState and Frame.ICONIFIED.inv()
            }
            f.toFront()
            f.requestFocus()
        }
    }
}

/**
 * Routes a notification click to a chat. A chat already open in a tabbed window is
 * raised there; one shown by the floating assistant is raised where it stands;
 * otherwise the chat becomes a new tab of the window used last, when that window is
 * more recent than the main one or the main window is hidden; otherwise it opens as
 * a tab of the visible main window. Returns false when nothing could take it.
 */
private fun openNotified(
    chatWindows: SnapshotStateList<ChatWindowModel>,
    mainActiveAt: AtomicLong,
    container: DesktopContainer,
    windowKeys: MutableIntState,
    floating: MutableState<FloatingAssistantFleet?>,
    visible: MutableState<Boolean>,
    frame: MutableState<Frame?>,
    sessionId: String,
): Boolean {
    if (chatWindows.any { it.shows(sessionId) }) {
        WindowJournal.command("chat", "a notice: its window")
        openChatWindow(chatWindows, windowKeys, sessionId)
        return true
    }
    if (floating.value?.raiseShowing(sessionId) == true) return true

    // The window focused most recently.
    val used = chatWindows.maxByOrNull(ChatWindowModel::activeAt)
    // When the main window is hidden, the most recently focused chat window takes the chat
    // whatever the timestamps say.
    if (used != null && (!visible.value || used.activeAt > mainActiveAt.get())) {
        WindowJournal.command("chat", "a notice: a new tab of the window used last")
        used.tabs = used.tabs.add(ChatPanes.single(sessionId))
        used.raise++
        return true
    }
    // A hidden main window is never shown for a notice; the caller gets false instead.
    if (!visible.value) return false
    // The tab is set before showing, so the main window comes up on this chat.
    container.inbox.openTab.value = sessionId
    show(visible, frame, "a notice: its tab")
    return true
}
