package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.rememberChatStatus
import com.zenmerex.app.ui.files.AppViewers
import com.zenmerex.app.ui.shell.LocalSummonHelper
import com.zenmerex.app.ui.shell.isWork
import java.awt.Frame
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

/**
 * Root of the desktop app: the main window, the tray, the floating assistant
 * and the open chat windows, with their side effects.
 */
@Composable
fun ApplicationScope.DesktopApp(
    container: DesktopContainer,
    instance: SingleInstance,
    startHidden: Boolean,
) {
    var visible by remember { mutableStateOf(!startHidden) }
    // When the main window was last active; zero while it starts hidden.
    val mainActiveAt = remember { AtomicLong(if (startHidden) 0L else System.currentTimeMillis()) }
    var frame by remember { mutableStateOf<Frame?>(null) }
    var help by remember { mutableStateOf(false) }
    val icon = remember { loadIcon() }

    val client by container.client.collectAsState()
    val outbox by container.outbox.collectAsState()
    // Main's own ChatRegistry lives here, above the windows, so every window
    // shares it.
    val registryScope = remember(client, outbox) { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
    // This is null while there is no client. isCurrent turns false once the container swaps in a
    // different client instance.
    val registry = remember(client, outbox) {
        client?.let {
            ChatRegistry(
                container.chatEnv, container.prefs, it, registryScope, outbox,
                isCurrent = { container.client.value === it },
            )
        }
    }
    var floating by remember { mutableStateOf<FloatingAssistantFleet?>(null) }
    // Set while a floating assistant is in use; keeps the lock shown.
    var floatingInUse by remember { mutableStateOf(false) }
    val floatingVersion by container.desktopPrefs.floatingVersion.collectAsState()
    // Read so a change to the floating prefs recomposes this.
    floatingVersion
    val floatingEnabled = container.desktopPrefs.floatingEnabled &&
        FloatingAssistantWindows.supported
    // Both the registry and its scope are remembered on the same keys, so a new client or outbox
    // closes the old registry and cancels the scope it ran in.
    DisposableEffect(registry) {
        onDispose { registry?.close(); registryScope.cancel() }
    }
    // Open chat windows, each its own OS window.
    // Keyed on HappierClient identity so the list resets when the client changes.
    val chatWindows = remember { mutableStateListOf<ChatWindowModel>() }
    var windowKeys by remember { mutableIntStateOf(0) }
    // Chat windows belong to one client, so a new client closes them all.
    LaunchedEffect(client) { chatWindows.clear() }
    // With no client, a remembered empty flow stands in so collectAsState keeps a stable source.
    val sessions by (client?.sessions ?: remember { kotlinx.coroutines.flow.MutableStateFlow(emptyMap<String, com.zenmerex.app.core.model.SessionInfo>()) }).collectAsState()
    val statusOf = client?.let { rememberChatStatus(it) }
    val unreadCounts by (client?.unreadCounter?.counts ?: remember { kotlinx.coroutines.flow.MutableStateFlow(emptyMap()) }).collectAsState()
    val accountSettings by (client?.accountSettings ?: remember { kotlinx.coroutines.flow.MutableStateFlow<kotlinx.serialization.json.JsonObject?>(null) }).collectAsState()
    // The attention count reuses the chat list's People.visibleChats filter.
    val peopleShown = remember(sessions, accountSettings) {
        People.visibleChats(sessions.values, accountSettings).map { it.id }.toSet()
    }
    // Counted are unarchived sessions that are not team doubles, with chats only when the chat
    // list shows them. Work sessions use the status light when one is available. Others count when
    // they have permission requests or unread messages.
    val attention = sessions.values.count {
        it.archivedAt == null && !Assistants.isTeamDouble(it) &&
            (!People.isChat(it) || it.id in peopleShown) &&
            if (statusOf != null && isWork(it)) statusOf(it).lit
            else it.permissionRequests.isNotEmpty() ||
                com.zenmerex.app.core.sync.UnreadCounter.unread(it, unreadCounts)
    }
    // Session of the latest notification and when it was posted, so a tray
    // tap within five minutes opens that session.
    var lastNotified by remember { mutableStateOf<Pair<String, Long>?>(null) }
    DisposableEffect(container) {
        onDispose { }
    }
    // The lock counts as hidden only while no main window, chat window or
    // floating assistant is showing.
    LaunchedEffect(visible, chatWindows.size, floatingInUse) {
        if (!visible && chatWindows.isEmpty() && !floatingInUse) container.lock.hidden() else container.lock.shown()
    }
    DisposableEffect(client, registry, floatingEnabled) {
        onDispose { }
    }
    // This is null when floating windows are unsupported or there is no client.
    val summonHelper: ((String) -> Unit)? = if (!FloatingAssistantWindows.supported) null else client?.let { client ->
        remember(client, container) {
            { text: String ->
                container.assistantModule()?.summon(client, text)
                container.desktopPrefs.showFloating()
                // Reveal the fleet even if the user had closed the bubble.
                floating?.restore()
            }
        }
    }
    val lockedForFloating by container.lock.locked.collectAsState()
    DisposableEffect(Unit) {
        onDispose { floating?.close() }
    }
    // Refresh the fleet when floating prefs or the lock state change.
    LaunchedEffect(floatingVersion, lockedForFloating) { floating?.refresh() }
    DisposableEffect(Unit) {
        onDispose { }
    }
    DisposableEffect(Unit) {
        onDispose { }
    }

    fun show(reason: String) {
        visible = true
        frame?.toFront()
    }

    fun quit() {
        exitApplication()
    }

    val tray = remember {
        DesktopTray(
            { show("tray icon") },
            {
                show("tray notification or double click")
                lastNotified?.let { (sid, at) ->
                    if (System.currentTimeMillis() - at < 300_000L) {
                        container.inbox.openSession.value = sid
                    }
                }
                // Cleared after one use, so a later tap does not reopen a stale session.
                lastNotified = null
            },
            { show("tray menu") },
            { quit() },
            if (FloatingAssistantWindows.supported) ({
                container.desktopPrefs.showFloating()
                floating?.restore()
            }) else null,
        )
    }
    DisposableEffect(tray) {
        onDispose { tray.close() }
    }
    LaunchedEffect(attention) { tray.update(attention) }
    // Taskbar badge: set after a short delay while the main window is
    // visible, cleared while it is hidden.
    LaunchedEffect(attention, visible, frame) {
        // No badge until the main window's frame exists.
        val f = frame ?: return@LaunchedEffect
        if (visible) {
            // The effect restarts whenever attention, visibility or frame changes, so a burst of
            // changes cancels the pending set and only the last count is shown.
            delay(300)
            TaskbarBadge.set(f, attention)
        } else {
            TaskbarBadge.reset()
        }
    }
    DisposableEffect(instance) {
        onDispose { }
    }
    DisposableEffect(frame, container) {
        onDispose { }
    }
    DisposableEffect(frame) {
        onDispose { }
    }
    DisposableEffect(frame) {
        onDispose { }
    }
    LaunchedEffect(container) {
        container.messages.collect { }
    }

    // Saved bounds: width, height, maximized flag, x, y.
    val saved = remember {
        // Entries that are not integers are dropped. For example "1280,820,0,100,50" gives a
        // 1280x820 floating window at (100, 50).
        container.desktopPrefs.windowBounds?.split(',')?.mapNotNull { it.toIntOrNull() }
    }
    // Index 2 equal to 1 means maximized.
    val placement = if (saved?.getOrNull(2) == 1) WindowPlacement.Maximized else WindowPlacement.Floating
    // A position is restored only when all five values are present and still on a screen.
    // Otherwise the window is centred.
    val position = if (saved != null && saved.size >= 5 && onScreen(saved[3], saved[4], saved[0], saved[1])) {
        WindowPosition(saved[3].dp, saved[4].dp)
    } else {
        WindowPosition(Alignment.Center)
    }
    // Falls back to 1280x820 when fewer than two values parse.
    val size = if (saved != null && saved.size >= 2) {
        DpSize(saved[0].dp, saved[1].dp)
    } else {
        DpSize(1280.dp, 820.dp)
    }
    val windowState = rememberWindowState(placement = placement, position = position, size = size)
    // This is read once, so changing the title-bar pref applies on the next launch of this
    // composition.
    val ownFrame = remember { PlatformInfo.isWindows && container.desktopPrefs.customTitleBar }

    fun close() {
        // Closing only hides the window. The app keeps running in the tray, and quit exits it.
        visible = false
    }

    fun shortcut(event: KeyEvent): Boolean = false

    Window(
        onCloseRequest = { close() },
        state = windowState,
        visible = visible,
        title = if (attention > 0) "ZenmeRex \u00b7 $attention" else "ZenmeRex",
        icon = remember { AppIcon(icon) },
        undecorated = ownFrame,
        onPreviewKeyEvent = ::shortcut,
    ) {
        // Frame lets show() bring the window forward and feeds the taskbar badge. It is cleared
        // when the window leaves composition.
        DisposableEffect(window) {
            frame = window
            onDispose { frame = null }
        }
    }
    AppViewers.Host()
    val c = client
    val r = registry
    // Chat windows need both a client and its registry.
    if (c != null && r != null) {
        // Iterate a snapshot, since closing a window removes its model from the list during
        // composition.
        for (model in chatWindows.toList()) {
            // Keying on the model keeps each window's state with its model when others before it
            // close.
            key(model.key) {
                CompositionLocalProvider(LocalSummonHelper provides summonHelper) {
                    Window(
                        onCloseRequest = { chatWindows.remove(model) },
                        icon = remember { AppIcon(icon) },
                    ) { }
                }
            }
        }
    }
}
