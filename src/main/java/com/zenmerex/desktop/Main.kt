package com.zenmerex.desktop

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.application
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.CrashLog
import com.zenmerex.app.core.install
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.useClassicTextMenus
import com.zenmerex.app.ui.emoji.EmojiFont
import com.zenmerex.desktop.node.NodeServiceMain
import com.zenmerex.desktop.update.InstallMove
import com.zenmerex.desktop.update.MoveCommand
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.io.File
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.jetbrains.skia.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackDispatcher
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.HoveredMessage
import com.zenmerex.app.ui.shell.ShellCommand
import java.awt.Frame
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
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
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.rememberChatStatus
import com.zenmerex.app.ui.files.AppViewers
import com.zenmerex.app.ui.shell.LocalSummonHelper
import com.zenmerex.app.ui.shell.isWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import androidx.compose.foundation.window.WindowDraggableArea
import com.zenmerex.app.ui.settings.LocalOwnServerPhonePairing
import com.zenmerex.app.ui.shell.ChatPanes
import com.zenmerex.desktop.node.ownServerPhonePairing
import com.zenmerex.app.ui.lock.LockGate
import com.zenmerex.desktop.lock.WindowsUserCheck
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.zenmerex.app.ui.LocalBubbleGlass
import com.zenmerex.app.ui.LocalGlass
import com.zenmerex.app.ui.LocalGlassZones
import com.zenmerex.app.ui.LocalLightEffects
import com.zenmerex.app.ui.files.LocalRemoteFiles
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.theme.LocalDisplayPrefs
import com.zenmerex.app.ui.shell.AppShell
import com.zenmerex.app.ui.shell.ChatTabs
import java.awt.MouseInfo
import javax.swing.SwingUtilities
import androidx.compose.ui.window.FrameWindowScope
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.notify.ForegroundChat
import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.ui.shell.LocalOpenChatWindow
import com.zenmerex.app.ui.shell.LocalTearOffTab
import androidx.compose.foundation.layout.Box
import com.zenmerex.app.ui.shell.PaneLeaf
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.isForwardPressed
import androidx.compose.ui.platform.LocalLocalization
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.app.ui.theme.ThemeChoice
import com.zenmerex.desktop.node.DesktopComputerSetup

private val ZOOM_STEPS = listOf(0.8f, 0.9f, 1.0f, 1.15f, 1.3f, 1.5f)

/**
 * The desktop container provided to the composition; null where none is
 * provided.
 */
val LocalDesktop = staticCompositionLocalOf<DesktopContainer?> { null }

fun main(args: Array<String>) {
    // The floating helper window preview runs on its own: no data
    // directory, no instance lock, no app container.
    if (args.contains("--floating-assistant-preview")) {
        runFloatingAssistantPreview()
        return
    }
    // Only for a real install: Skia keeps its data under the cache directory.
    DesktopPaths.installRoot?.let { System.setProperty("skiko.data.path", File(DesktopPaths.cacheDir, "skiko").path) }
    // The node service runs headless: no window and no single-instance lock.
    if (args.contains("--node-service")) {
        NodeServiceMain.run()
        return
    }
    // A non-null result is an exit code, and null means these arguments are not such a command.
    NodeServiceMain.adminCommand(args)?.let { exitProcess(it) }
    // Headless contour commands exit before any window or single-instance lock.
    ContourCommand.run(args)?.let { exitProcess(it) }
    // Relocating the installation, before anything below reads the path it is
    // about to take away.
    MoveCommand.run(args)?.let { exitProcess(it) }
    WindowsSupport.checkOrExit()

    val dataDir = DesktopPaths.dataDir
    val link = args.firstOrNull { it.startsWith("zenmerex://") }
    // Null when another instance already holds the lock, and this launch then ends here.
    val instance = SingleInstance.acquire(dataDir, link) { handleSecondLaunch(dataDir, it) } ?: return

    DesktopLog.init(dataDir)
    CrashLog.install(File(dataDir, "crash"), "${PlatformInfo.versionName} (${PlatformInfo.versionCode})")
    CrashLog.report(File(dataDir, "crash"), false)
    // Finishing a move runs in the background; a failure is logged and
    // startup goes on.
    thread(name = "move-finish", isDaemon = true) {
        try {
            if (InstallMove.finishIfMoved(dataDir) && Autostart.enabled) {
                Autostart.setEnabled(true) // re-registered after the move
            }
        } catch (t: Throwable) {
            AppLog.w("Move", "finishing the move", t)
        }
    }
    SystemTrust.install(dataDir) { handleTrustSignIn(it) }
    EmojiFont.preload()
    useClassicTextMenus()

    AppLog.i("Desktop", "start ${PlatformInfo.versionName} on ${PlatformInfo.system}")

    // Registers the app for Windows toasts.
    WindowsToast.register()
    PersonPresence.install()

    val container = DesktopContainer(dataDir)
    MemoryJournal.start { container.memoryLine() }
    // On memory pressure, the client releases its own caches.
    MemoryPressure.install { container.client.value?.trimMemory() }
    // Set before the window is created, and only when the user chose a
    // renderer on Windows.
    container.desktopPrefs.renderApi?.takeIf { PlatformInfo.isWindows }?.let {
        System.setProperty("skiko.renderApi", it)
        AppLog.i("Desktop", "render api $it")
    }
    // On JVM exit, the single-instance lock is released before the container shuts down.
    Runtime.getRuntime().addShutdownHook(Thread {
        instance.close()
        container.shutdown()
    })

    // A startup `zenmerex://` link is handled before the window is built;
    // the window starts hidden unless the link asks for it.
    val showWindow = link == null || container.handleLink(link)
    val startMinimized = args.contains("--minimized") || !showWindow

    application { buildWindowContent(container, instance, startMinimized, this) }
}

/**
 * Throws if /zenmerex.png is not on the classpath.
 */
private fun loadIcon(): ImageBitmap =
    Image.makeFromEncoded(
        DesktopContainer::class.java.getResourceAsStream("/zenmerex.png")!!
            .use { it.readBytes() }
    ).toComposeImageBitmap()

/** Steps one increment out of [ZOOM_STEPS]; 0 resets to 100%. */
fun zoom(prefs: AppPrefs, step: Int) {
    if (step == 0) {
        prefs.textScale = 1f
        return
    }
    // Finds the first step at or above the current scale; the 0.001 margin absorbs float drift. A
    // scale between steps, such as 1.05, lands on the next step up (1.15), and a scale above every
    // step maps to the last step.
    val at = ZOOM_STEPS.indexOfFirst { it >= prefs.textScale - 0.001f }.let { if (it < 0) ZOOM_STEPS.lastIndex else it }
    // Clamped at both ends, so stepping past 0.8 or 1.5 stays there. From 1.0, a step of +1 gives
    // 1.15 and -1 gives 0.9.
    prefs.textScale = ZOOM_STEPS[(at + step).coerceIn(0, ZOOM_STEPS.lastIndex)]
}

/** True when a 40 px tall strip along the top of a window at (x, y) with width w,
 * inset from its edges, lies on a connected display; false on any failure. */
private fun onScreen(x: Int, y: Int, w: Int, h: Int): Boolean = try {
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any {
        // Inset 40 px on each side and 10 px down, so the strip is still grabbable. The width is
        // kept at least 1 so a very narrow window still gives a non-empty rectangle.
        it.defaultConfiguration.bounds.intersects(Rectangle(x + 40, y + 10, (w - 80).coerceAtLeast(1), 40))
    }
} catch (_: Throwable) {
    false
}

/** Выход из приложения: закрываем плавающих ассистентов, гасим контейнер и завершаем приложение. */
private fun DesktopAppQuit(
    container: DesktopContainer,
    scope: ApplicationScope,
    floating: MutableState<FloatingAssistantFleet?>,
) {
    // The floating fleet is closed and its state cleared before the container shuts down and
    // the application exits.
    floating.value?.close()
    floating.value = null
    container.shutdown()
    scope.exitApplication()
}

private fun DesktopAppLambda51(lockedForFloating: State<Boolean>): Boolean {
    return lockedForFloating.value
}

/**
 * Запоминаем геометрию окна строкой «ширина,высота,развёрнуто,x,y». У развёрнутого окна
 * размеры и позиция берутся из прошлой записи, чтобы не сохранить размер всего экрана.
 */
private fun DesktopAppRememberBounds(windowState: WindowState, container: DesktopContainer) {
    val maximized = windowState.placement == WindowPlacement.Maximized
    // Missing or unparsable prefs give null or a short list, and the guards below then fall
    // back to the live window or -1.
    val previous = container.desktopPrefs.windowBounds?.split(',')?.mapNotNull { it.toIntOrNull() }
    val (width, height) =
        if (maximized && previous != null && previous.size >= 2) {
            previous[0] to previous[1]
        } else {
            windowState.size.width.value.toInt() to windowState.size.height.value.toInt()
        }
    val pos = windowState.position
    val (x, y) =
        if (!maximized && pos is WindowPosition.Absolute) {
            pos.x.value.toInt() to pos.y.value.toInt()
        } else {
            (previous?.getOrNull(3) ?: -1) to (previous?.getOrNull(4) ?: -1)
        }
    // For example, "1200,800,0,100,50" followed by maximizing is written back as
    // "1200,800,1,100,50".
    container.desktopPrefs.windowBounds = "$width,$height,${if (maximized) 1 else 0},$x,$y"
}

/** Прячет главное окно в трей; подсказку о работе в трее показывает только один раз. */
private fun DesktopAppHide(
    container: DesktopContainer,
    tray: DesktopTray,
    windowState: WindowState,
    visible: MutableState<Boolean>,
) {
    WindowJournal.command("main", "hidden to the tray")
    // Bounds are stored before the window is hidden, while windowState still describes the
    // visible window.
    DesktopAppRememberBounds(windowState, container)
    visible.value = false
    if (!container.desktopPrefs.trayHintShown) {
        // The flag is set before notifying, so the hint appears once even if the notification
        // fails.
        container.desktopPrefs.trayHintShown = true
        tray.notify(
            "ZenmeRex работает в трее",
            "Ответы и уведомления продолжат приходить. Открыть — щелчок по значку, выйти — правой кнопкой.",
            false,
        )
    }
}

/** Сочетания клавиш главного окна; возвращает true, если событие обработано. */
private fun DesktopAppShortcut(
    container: DesktopContainer,
    help: MutableState<Boolean>,
    tray: DesktopTray,
    windowState: WindowState,
    visible: MutableState<Boolean>,
    scope: ApplicationScope,
    floating: MutableState<FloatingAssistantFleet?>,
    e: KeyEvent,
): Boolean {
    // Locked keys are swallowed before the KeyDown check, so their key-up events are consumed
    // too.
    if (lockedKeys(container, e)) {
        return true
    }
    // Only key-down is handled; key-up and other event types are left to the rest of the
    // window.
    if (e.type != KeyEventType.KeyDown) {
        return false
    }
    // Escape is consumed only if the back dispatcher reports that it handled it.
    if (e.key == Key.Escape && !e.isCtrlPressed) {
        return BackDispatcher.dispatch()
    }
    if (e.key == Key.F1) {
        help.value = true
        return true
    }
    // The result of tryEmit is returned as is, so a command that is not accepted leaves the
    // key unhandled.
    if (e.isAltPressed && !e.isCtrlPressed && (e.key == Key.DirectionLeft || e.key == Key.DirectionRight)) {
        return container.inbox.commands
            .tryEmit(if (e.key == Key.DirectionLeft) ShellCommand.Back else ShellCommand.Forward)
    }
    if (e.isAltPressed && !e.isCtrlPressed && (e.key == Key.DirectionDown || e.key == Key.DirectionUp)) {
        return container.inbox.commands
            .tryEmit(if (e.key == Key.DirectionDown) ShellCommand.NextChat else ShellCommand.PreviousChat)
    }
    // Every shortcut below requires Ctrl. Extra Alt or Shift is not excluded unless a case
    // checks for it.
    if (!e.isCtrlPressed) {
        return false
    }
    // Ctrl+R is consumed only when a hovered message took the reply. Otherwise it falls
    // through, and since R maps to nothing, false is returned.
    if (e.key == Key.R && !e.isShiftPressed && !e.isAltPressed && HoveredMessage.reply()) {
        return true
    }
    val command = when (e.key) {
        Key.N -> ShellCommand.NewChat
        Key.K -> ShellCommand.Search
        // Ctrl+F and Ctrl+K both open search, and Shift turns Ctrl+F into folders.
        Key.F -> if (e.isShiftPressed) ShellCommand.Folders else ShellCommand.Search
        Key.Comma -> ShellCommand.Settings
        Key.Tab -> if (e.isShiftPressed) ShellCommand.PreviousTab else ShellCommand.NextTab
        Key.Backslash -> ShellCommand.TogglePanel
        Key.T -> ShellCommand.NewTab
        Key.PageDown -> ShellCommand.NextTab
        Key.PageUp -> ShellCommand.PreviousTab
        // Последнюю вкладку Ctrl+W не закрывает — ниже оно закрывает окно.
        Key.W -> if (container.inbox.tabCount.value > 1) ShellCommand.CloseTab else null
        else -> null
    }
    if (command != null) {
        return container.inbox.commands.tryEmit(command)
    }
    // This is reached when no command was mapped, including Ctrl+W on the last tab.
    return when (e.key) {
        Key.W -> {
            // Ctrl+W on the last tab behaves like the close button: it hides to the tray or
            // quits, per trayOnClose.
            if (container.desktopPrefs.trayOnClose) {
                DesktopAppHide(container, tray, windowState, visible)
            } else {
                DesktopAppQuit(container, scope, floating)
            }
            true
        }
        Key.Q -> {
            DesktopAppQuit(container, scope, floating)
            true
        }
        Key.Slash -> {
            help.value = true
            true
        }
        // Equals is listed with Plus so the key that carries "+" zooms in without Shift.
        Key.Equals, Key.Plus, Key.NumPadAdd -> {
            zoom(container.prefs, 1)
            true
        }
        Key.Minus, Key.NumPadSubtract -> {
            zoom(container.prefs, -1)
            true
        }
        Key.Zero, Key.NumPad0 -> {
            zoom(container.prefs, 0)
            true
        }
        else -> false
    }
}

/** Крестик главного окна: в трей или выход — по настройке trayOnClose. */
private fun DesktopAppClose(
    container: DesktopContainer,
    tray: DesktopTray,
    windowState: WindowState,
    visible: MutableState<Boolean>,
    scope: ApplicationScope,
    floating: MutableState<FloatingAssistantFleet?>,
) {
    if (container.desktopPrefs.trayOnClose) {
        DesktopAppHide(container, tray, windowState, visible)
    } else {
        // Bounds are saved here because DesktopAppQuit does not save them itself.
        DesktopAppRememberBounds(windowState, container)
        DesktopAppQuit(container, scope, floating)
    }
}

private fun AppWindowThemeLambda0(version: State<Int>): Int {
    return version.value
}

private fun DesktopContentLambda0_1_1_0_0(adding: State<Boolean>): Boolean {
    return adding.value
}

private fun DesktopContentLambda0_1_1_0_1(settingUp: State<Boolean>): Boolean {
    return settingUp.value
}

private fun DesktopContentLambda0_1_1_0_3(signInAt: MutableState<String?>): String? {
    return signInAt.value
}

private fun DesktopContentLambda0_1_1_0_4(signInAt: MutableState<String?>, s: String?) {
    signInAt.value = s
}

private fun DesktopContentLambda0_0(client: State<HappierClient?>): HappierClient? {
    return client.value
}

private fun SignedInLambda0(outbox: State<OutboxSender?>): OutboxSender? {
    return outbox.value
}

private fun handleSecondLaunch(dataDir: File, it: String) {
    // The log is initialised with dataDir before the warning is written.
    DesktopLog.init(dataDir)
    AppLog.w("Desktop", it)
}

private fun handleTrustSignIn(it: String) {
    AppLog.i("Desktop", it)
}

@Composable
private fun buildWindowContent(
    container: DesktopContainer,
    instance: SingleInstance,
    startHidden: Boolean,
    application: ApplicationScope,
) {
    application.DesktopApp(container, instance, startHidden)
}

private fun DesktopAppLambda22_0(
    registry: ChatRegistry,
    registryScope: CoroutineScope,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult {
    // On dispose, the registry is closed first, then its scope is cancelled.
    return disposableEffect.onDispose {
        registry.dispose()
        registryScope.cancel()
    }
}

private fun DesktopAppLambda47_0_0(
    chatWindows: SnapshotStateList<ChatWindowModel>,
    mainActiveAt: AtomicLong,
    container: DesktopContainer,
    windowKeys: MutableIntState,
    floating: MutableState<FloatingAssistantFleet?>,
    visible: MutableState<Boolean>,
    frame: MutableState<Frame?>,
    sid: String,
): Boolean {
    return openNotified(chatWindows, mainActiveAt, container, windowKeys, floating, visible, frame, sid)
}

/** Пока главное окно в композиции, открытие чата из уведомления идёт через него. */
private fun DesktopAppLambda47_0(
    container: DesktopContainer,
    chatWindows: SnapshotStateList<ChatWindowModel>,
    mainActiveAt: AtomicLong,
    windowKeys: MutableIntState,
    floating: MutableState<FloatingAssistantFleet?>,
    visible: MutableState<Boolean>,
    frame: MutableState<Frame?>,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult {
    // While this effect is active, chats opened from notifications are routed through the main
    // window.
    container.openNotified = { sid ->
        DesktopAppLambda47_0_0(chatWindows, mainActiveAt, container, windowKeys, floating, visible, frame, sid)
    }
    return disposableEffect.onDispose {
        // This is cleared on dispose so the container does not call into a window that has
        // left composition.
        container.openNotified = null
    }
}

private fun DesktopAppLambda49_0_0_2(
    container: DesktopContainer,
    visible: MutableState<Boolean>,
    frame: MutableState<Frame?>,
    id: String,
) {
    // The session is set before the window is shown, so it opens on that chat.
    container.inbox.openSession.value = id
    show(visible, frame, "floating assistant: open chat")
}

private fun DesktopAppLambda49_0_0_4(floatingInUse: MutableState<Boolean>, it: Boolean) {
    floatingInUse.value = it
}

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
    val visibleState = remember { mutableStateOf(!startHidden) }
    var visible by visibleState
    // When the main window was last active; zero while it starts hidden.
    val mainActiveAt = remember { AtomicLong(if (startHidden) 0L else System.currentTimeMillis()) }
    val frameState = remember { mutableStateOf<Frame?>(null) }
    var frame by frameState
    val helpState = remember { mutableStateOf(false) }
    var help by helpState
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
                isCurrentAccount = { container.client.value === it },
            )
        }
    }
    val floatingState = remember { mutableStateOf<FloatingAssistantFleet?>(null) }
    var floating by floatingState
    // Set while a floating assistant is in use; keeps the lock shown.
    val floatingInUseState = remember { mutableStateOf(false) }
    var floatingInUse by floatingInUseState
    val floatingVersion by container.desktopPrefs.floatingVersion.collectAsState()
    // Read so a change to the floating prefs recomposes this.
    floatingVersion
    val floatingEnabled = container.desktopPrefs.floatingEnabled &&
        FloatingAssistantWindows.supported
    // Both the registry and its scope are remembered on the same keys, so a new client or outbox
    // closes the old registry and cancels the scope it ran in.
    DisposableEffect(registry) {
        onDispose { registry?.dispose(); registryScope.cancel() }
    }
    // Open chat windows, each its own OS window.
    // Keyed on HappierClient identity so the list resets when the client changes.
    val chatWindows = remember { mutableStateListOf<ChatWindowModel>() }
    val windowKeysState = remember { mutableIntStateOf(0) }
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
    val lastNotifiedState = remember { mutableStateOf<Pair<String, Long>?>(null) }
    var lastNotified by lastNotifiedState
    DisposableEffect(container) {
        DesktopAppLambda47_0(container, chatWindows, mainActiveAt, windowKeysState, floatingState, visibleState, frameState, this)
    }
    // The lock counts as hidden only while no main window, chat window or
    // floating assistant is showing.
    LaunchedEffect(visible, chatWindows.size, floatingInUse) {
        if (!visible && chatWindows.isEmpty() && !floatingInUse) container.lock.hidden() else container.lock.shown()
    }
    val clientState = container.client.collectAsState()
    DisposableEffect(client, registry, floatingEnabled) {
        desktopAppLambda490(registry, floatingEnabled, clientState, container, visibleState, frameState, floatingInUseState, floatingState, this)
    }
    // This is null when floating windows are unsupported or there is no client.
    val summonHelper: ((String) -> Unit)? = if (!FloatingAssistantWindows.supported) null else client?.let { client ->
        remember(client, container) {
            { text: String ->
                desktopAppLambda500(client, container, floatingState, text)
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
        desktopAppLambda520(floatingState, this)
    }
    DisposableEffect(Unit) {
        desktopAppLambda540(container, this)
    }
    DisposableEffect(container) {
        desktopAppLambda550(container, this@DesktopApp, floatingState, this)
    }

    fun show(reason: String) = show(visibleState, frameState, reason)

    fun quit() = DesktopAppQuit(container, this@DesktopApp, floatingState)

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
            { desktopAppLambda562(container, visibleState, frameState) },
            { quit() },
            if (FloatingAssistantWindows.supported) ({
                container.desktopPrefs.showFloating()
                floating?.restore()
            }) else null,
        )
    }
    DisposableEffect(tray) {
        desktopAppLambda570(tray, this)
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
        desktopAppLambda600(instance, container, visibleState, frameState, this)
    }
    DisposableEffect(frame, container) {
        desktopAppLambda630(container, frameState, visibleState, this)
    }
    DisposableEffect(frame) {
        desktopAppLambda610(frameState, this)
    }
    DisposableEffect(frame) {
        desktopAppLambda620(frameState, mainActiveAt, this)
    }
    LaunchedEffect(container) {
        container.messages.collect(TrayMessageCollector(container, tray, floatingState, frameState, lastNotifiedState))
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

    // The close button hides to the tray or quits, as trayOnClose says.
    fun close() = DesktopAppClose(container, tray, windowState, visibleState, this@DesktopApp, floatingState)

    fun shortcut(event: KeyEvent): Boolean =
        DesktopAppShortcut(container, helpState, tray, windowState, visibleState, this@DesktopApp, floatingState, event)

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
        var framed by remember { mutableStateOf(false) }
        val hits = remember { TitleBarHitTest() }
        // Runs once for this window, so framed stays false until it finishes and the first frames
        // draw with a drag area.
        LaunchedEffect(Unit) {
            // Short-circuits, so the frame is only installed when the app draws its own frame.
            framed = ownFrame && WindowFrame.install(window, hits, "main")
        }
        CompositionLocalProvider(
            LocalAppWindow provides window,
            LocalDesktop provides container,
            LocalTitleBarHits provides hits,
            LocalOwnServerPhonePairing provides remember(container) { ownServerPhonePairing(container) },
        ) {
            // Null when the system decorates the window, so no custom title bar is drawn.
            val bar: (@Composable () -> Unit)? = if (ownFrame) (@Composable {
                val content = @Composable {
                    desktopAppLambda71600(windowState, container, tray, this@DesktopApp, visibleState, floatingState, helpState)
                }
                // A title bar the window manager already frames needs no drag area of its own.
                if (framed) content() else WindowDraggableArea { content() }
            }) else null
            CompositionLocalProvider(LocalSummonHelper provides summonHelper) {
                DesktopContent(
                    container,
                    help,
                    { help = false },
                    bar,
                    registry,
                    { openChatWindow(chatWindows, windowKeysState, it) },
                    { tearOff(chatWindows, windowKeysState, it) },
                )
            }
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
                    desktopAppChatWindow(this@DesktopApp, container, c, r, model, icon, chatWindows, windowKeysState)
                }
            }
        }
    }
}

// The lock-screen gate, its key handling, and the themed desktop wrapper.
@Composable
fun Locked(container: DesktopContainer, content: @Composable () -> Unit) {
    val window = LocalAppWindow.current
    // The check is rebuilt whenever the window changes.
    val userCheck = remember(window) { WindowsUserCheck({ window }) }
    // Auto-lock is allowed only while the window exists, is showing and is not minimized.
    LockGate(
        lock = container.lock,
        check = userCheck,
        isShown = {
            window != null && window.isShowing &&
                (window.extendedState and Frame.ICONIFIED) == 0
        },
        content = content,
    )
}

// While locked, a key-down of Enter or NumPadEnter asks for the sign-in
// again, and every keystroke is reported as handled by returning true.
fun lockedKeys(container: DesktopContainer, e: KeyEvent): Boolean {
    // When unlocked, returning false leaves the key to normal handling.
    if (!container.lock.locked.value) return false
    if (
        e.type == KeyEventType.KeyDown &&
        (e.key == Key.Enter || e.key == Key.NumPadEnter)
    ) {
        container.lock.askAgain.tryEmit(Unit)
    }
    // Returning true for every key while locked keeps keystrokes from reaching the content behind
    // the lock screen.
    return true
}

@Composable
fun DesktopThemed(
    container: DesktopContainer,
    content: @Composable () -> Unit,
) = AppWindowTheme(
    prefs = container.prefs,
    desktopPrefs = container.desktopPrefs,
    remoteFiles = container.remoteFiles,
) {
    content()
}

@Composable
fun AppWindowTheme(
    prefs: AppPrefs,
    desktopPrefs: DesktopPrefs?,
    remoteFiles: RemoteFiles?,
    content: @Composable () -> Unit,
) {
    // Bumping the prefs version is what refreshes every remembered value below; without a new
    // version they stay cached.
    val version by prefs.version.collectAsState()
    val theme = remember(version) { prefs.themeMode }
    val scale = remember(version) { prefs.textScale }
    val themeChoice = remember(version) { prefs.themeChoice() }
    val display = remember(version) { prefs.displayPrefs() }
    val base = LocalDensity.current
    // Re-read the glass settings whenever the prefs version changes.
    val glass = remember(version) { prefs.glass }
    val bubbleGlass = remember(version) { prefs.bubbleGlass }
    val glassZones = remember(version) { prefs.glassZones }
    // True when the window renders through a software render API.
    val lightEffects = desktopPrefs?.renderApi?.startsWith("SOFTWARE") == true
    // Only text grows with the scale: fontScale 1.0 times a textScale of 1.25 gives 1.25, while
    // density, and so dp sizes, stays as the platform gave it.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density, base.fontScale * scale),
        LocalDisplayPrefs provides display,
        LocalGlass provides glass,
        LocalBubbleGlass provides bubbleGlass,
        LocalGlassZones provides glassZones,
        LocalLightEffects provides lightEffects,
        // A provided instance wins; else keep the one already in scope.
        LocalRemoteFiles provides (remoteFiles ?: LocalRemoteFiles.current),
    ) { themedContent(theme, themeChoice, content) }
}

/**
 * Full desktop-only content used inside each window's Composition.
 *
 * [help] decides whether this window shows the help dialog; [onHelpDismiss]
 * clears the shared help request.
 */
@Composable
fun DesktopContent(
    container: DesktopContainer,
    help: Boolean,
    onHelpDismiss: () -> Unit,
    titleBar: (@Composable () -> Unit)? = null,
    registry: ChatRegistry? = null,
    openChatWindow: ((String) -> Unit)? = null,
    tearOffTab: ((ChatPanes) -> Unit)? = null,
) {
    val prefs = container.prefs
    DesktopThemed(container) { themedSurface {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            if (titleBar != null) titleBar()
            // weight(1f) gives the shell whatever height the optional title bar leaves.
            DesktopShell(
                container, prefs, Modifier.weight(1f).fillMaxWidth(),
                registry = registry,
                openChatWindow = openChatWindow,
                tearOffTab = tearOffTab,
            )
        }

        // On-launch "What's new" — desktop reads the version from the app's own
        // build config.
        val appVersion = try {
            // If reading the version throws, the gate gets a null version.
            PlatformInfo.versionName
        } catch (e: Exception) {
            null
        }
        ReleaseNotesGate(prefs, appVersion)

        // Help dialog: dismissing clears the one shared request.
        if (help) {
            ShortcutsDialog(onDismiss = onHelpDismiss)
        }
    } }
}
/**
 * Zoom (UI scale) by Ctrl + mouse wheel over any part of the app.
 * Ctrl+wheel UP zooms in, Ctrl+wheel DOWN zooms out; plain wheel scrolling is
 * untouched. Observed on the Initial pass so it works over scrollable surfaces
 * that would otherwise eat the scroll.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.zoomByCtrlWheel(zoom: (up: Boolean) -> Unit): Modifier =
    onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { e ->
        if (!e.keyboardModifiers.isCtrlPressed && !e.keyboardModifiers.isMetaPressed) return@onPointerEvent
        // Only the first change's vertical delta is read; an event with no changes, or a purely
        // horizontal scroll (y of 0), zooms nothing and is left unconsumed.
        val y = e.changes.firstOrNull()?.scrollDelta?.y ?: return@onPointerEvent
        when {
            // Wheel up (negative y) = zoom in; wheel down (positive y) = zoom out.
            y < 0f -> { zoom(true); e.changes.forEach { it.consume() } }
            y > 0f -> { zoom(false); e.changes.forEach { it.consume() } }
            else -> Unit
        }
    }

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
                isCurrentAccount = { container.client.value === client },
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
    open.tabs = open.tabs.select(tab.id).update { focusLeaf(leaf, it) }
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

private fun desktopAppLambda49005(container: DesktopContainer, visible: MutableState<Boolean>, frame: MutableState<Frame?>, id: String) {
    container.inbox.assistantProfile.value = id
    container.inbox.openSession.value = id
    show(visible, frame, "floating assistant: profile")
}

private fun desktopAppLambda490(
    registry: ChatRegistry?,
    floatingEnabled: Boolean,
    clientDelegate: State<HappierClient?>,
    container: DesktopContainer,
    visible: MutableState<Boolean>,
    frame: MutableState<Frame?>,
    floatingInUse: MutableState<Boolean>,
    floating: MutableState<FloatingAssistantFleet?>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    val client = clientDelegate.value
    val reg = registry
    // A fleet is built only when the floating assistant is enabled and both a client and a
    // registry exist; otherwise the state is set to null.
    val fleet = if (floatingEnabled && client != null && reg != null) {
        try {
            // The first check lets the fleet tell whether its client is still the current one, and
            // the second whether the lock is hiding content.
            FloatingAssistantFleet(client, reg, container.prefs, container.desktopPrefs, client.creds.cacheKey(),
                { container.client.value === client },
                { !container.lock.contentHidden() },
                { id -> DesktopAppLambda49_0_0_2(container, visible, frame, id) },
                { show(visible, frame, "floating assistant: unlock") },
                { DesktopAppLambda49_0_0_4(floatingInUse, it) },
                { id -> desktopAppLambda49005(container, visible, frame, id) },
                container.remoteFiles,
            )
        } catch (e: Throwable) {
            // A failed window leaves the state null, so the app runs on without a floating
            // assistant.
            AppLog.w("FloatingAssistant", "window could not be created", e); null
        }
    } else {
        null
    }
    floating.value = fleet
    return disposableEffectScope.onDispose {
        // The fleet is closed on every dispose, even when the state no longer points at it.
        fleet?.close()
        // Clear the state only if it still holds this fleet, so a fleet stored by a later run of
        // this effect is not wiped.
        if (floating.value === fleet) {
            floating.value = null
        }
    }
}

private fun desktopAppLambda500(client: HappierClient, container: DesktopContainer, floating: MutableState<FloatingAssistantFleet?>, sid: String) {
    // Sessions that are not in the client's list are ignored.
    val key = client.sessions.value[sid]?.let { Assistants.avatarKey(it) } ?: return
    val available = Assistants.list(client.sessions.value.values, client.accountSettings.value)
        .map { Assistants.avatarKey(it.session.machineId, it.slug) }
    // The choice is stored for this account before summoning; summoning does nothing when no fleet
    // exists.
    FloatingAssistantFleet.choose(container.desktopPrefs, client.creds.cacheKey(), key, available)
    floating.value?.summon(key)
}

private fun desktopAppLambda520(floating: MutableState<FloatingAssistantFleet?>, scope: DisposableEffectScope): DisposableEffectResult {
    val chat =
        FloatingForegroundChat({ floating.value?.visibleSessionId() }) { sid -> floating.value?.isSessionVisible(sid) ?: false }
    return scope.onDispose { chat.close() }
}

private fun desktopAppLambda540(container: DesktopContainer, scope: DisposableEffectScope): DisposableEffectResult {
    // Any key or mouse activity counts as input for the lock.
    val listener = AWTEventListener { container.lock.input() }
    // The global listener is removed on dispose, so it never outlives this effect.
    Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK or AWTEvent.KEY_EVENT_MASK)
    return scope.onDispose { Toolkit.getDefaultToolkit().removeAWTEventListener(listener) }
}

private fun desktopAppLambda550(
    container: DesktopContainer,
    appScope: ApplicationScope,
    floating: MutableState<FloatingAssistantFleet?>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Quitting is posted to the Swing event thread, so onExit can be called from any thread.
    container.onExit = { SwingUtilities.invokeLater { DesktopAppQuit(container, appScope, floating) } }
    return scope.onDispose { container.onExit = null }
}

private fun desktopAppLambda562(container: DesktopContainer, visible: MutableState<Boolean>, frame: MutableState<Frame?>) {
    show(visible, frame, "tray: new chat")
    container.inbox.commands.tryEmit(ShellCommand.NewChat)
}

private fun desktopAppLambda570(tray: DesktopTray, scope: DisposableEffectScope): DisposableEffectResult {
    return scope.onDispose { tray.dispose() }
}

private fun desktopAppLambda600(
    instance: SingleInstance,
    container: DesktopContainer,
    visible: MutableState<Boolean>,
    frame: MutableState<Frame?>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    instance.onShow = { link ->
        SwingUtilities.invokeLater {
            // No link means a second launch; a link only shows the window when it was handled.
            if (link == null || container.handleLink(link)) {
                show(visible, frame, if (link == null) "the app started again" else "a link")
            }
        }
    }
    return scope.onDispose { instance.onShow = {} }
}

private fun desktopAppLambda610(frame: MutableState<Frame?>, scope: DisposableEffectScope): DisposableEffectResult {
    // attach may give null, so the dispose step checks for it.
    val media = WindowsMediaControls.attach(frame.value)
    return scope.onDispose { media?.close() }
}

private fun desktopAppLambda620(
    frame: MutableState<Frame?>,
    mainActiveAt: AtomicLong,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // The frame is read once here; listeners stay on this frame until the effect is disposed.
    val f = frame.value
    // The main window counts as in front while it is shown, focused and not minimised.
    ForegroundChat.visibility = { f != null && f.isVisible && f.isActive && (f.extendedState and Frame.ICONIFIED) == 0 }
    val told = object : WindowAdapter() {
        override fun windowActivated(e: WindowEvent?) {
            // The activation time is stored in epoch milliseconds.
            mainActiveAt.set(System.currentTimeMillis())
            ForegroundChat.visibilityChanged()
        }

        override fun windowDeactivated(e: WindowEvent?) {
            ForegroundChat.visibilityChanged()
        }

        override fun windowStateChanged(e: WindowEvent?) {
            ForegroundChat.visibilityChanged()
        }
    }
    val shown = object : ComponentAdapter() {
        override fun componentShown(e: ComponentEvent?) {
            ForegroundChat.visibilityChanged()
        }

        override fun componentHidden(e: ComponentEvent?) {
            ForegroundChat.visibilityChanged()
        }
    }
    f?.addWindowListener(told)
    f?.addWindowStateListener(told)
    f?.addComponentListener(shown)
    // Re-evaluate once now so the new visibility check applies before any window event arrives.
    ForegroundChat.visibilityChanged()
    return scope.onDispose {
        // All three listeners are removed so a disposed effect stops reporting visibility.
        f?.removeWindowListener(told)
        f?.removeWindowStateListener(told)
        f?.removeComponentListener(shown)
    }
}

private fun desktopAppLambda63002(container: DesktopContainer, visible: MutableState<Boolean>, frame: MutableState<Frame?>, link: String) {
    // The window is shown only when the link was handled.
    if (container.handleLink(
            link,
            true
        )
    ) show(visible, frame, "corner notice")
}

private fun desktopAppLambda630(
    container: DesktopContainer,
    frame: MutableState<Frame?>,
    visible: MutableState<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    container.corner?.let { c ->
        c.anchor = { frame.value }
        c.avatars = { container.client.value?.avatars }
        c.onLink = { link -> desktopAppLambda63002(container, visible, frame, link) }
    }
    // Nothing is undone here; the corner keeps these callbacks after dispose.
    return scope.onDispose { }
}

@Composable
private fun FrameWindowScope.desktopAppLambda71600(
    windowState: WindowState,
    container: DesktopContainer,
    tray: DesktopTray,
    appScope: ApplicationScope,
    visible: MutableState<Boolean>,
    floating: MutableState<FloatingAssistantFleet?>,
    help: MutableState<Boolean>
) {
    // Remembering the callbacks keeps them the same object across recompositions until a key
    // changes.
    val hide = remember(windowState, container, tray) { { DesktopAppHide(container, tray, windowState, visible) } }
    val close = remember(container, windowState, tray, appScope) { { DesktopAppClose(container, tray, windowState, visible, appScope, floating) } }
    val quit = remember(container, appScope) { { DesktopAppQuit(container, appScope, floating) } }
    // No keys, so this callback is created once for the lifetime of the composition.
    val showHelp = remember { { help.value = true } }
    TitleBar(window, windowState, container, hide, close, quit, showHelp)
}

/** The desktop body: the onboarding flow with the contour setup or sign-in screens while no client
 *  is usable, or the desktop chat screen once there is a live client, plus the shortcuts dialog. */
@Composable
private fun DesktopBody(
    container: DesktopContainer,
    c: HappierClient?,
    help: Boolean,
    onHelpDismiss: () -> Unit,
    openChatWindow: ((String) -> Unit)?,
    tearOffTab: ((ChatPanes) -> Unit)?,
    registry: ChatRegistry?,
) {
    val addingServer by container.addingServer.collectAsState()
    val settingUp by container.contourSetupOpen.collectAsState()
    // The server URL the sign-in screen targets, or null when none is picked.
    val signInAtState = remember { mutableStateOf<String?>(null) }
    var signInAt by signInAtState
    val existingContour = container.contour.publicUrl() != null
    // The contour setup screen shows while signed out with no sign-in target, while setup is open,
    // or while adding a server with neither a sign-in target nor a saved contour.
    val contourShown = (c == null && signInAt == null) ||
        settingUp ||
        (addingServer && signInAt == null && container.contour.publicUrl() == null)
    // The third argument is false while the setup screen shows or a server is being added.
    DesktopOnboarding(
        container.prefs,
        c,
        !contourShown && !addingServer,
        existingContour,
        { client -> computerSetupScreen(container, client) },
    ) {
        // Branch order matters: a live client still gets the setup screen while contourShown
        // holds, and signed-out always beats addingServer. The remembered callbacks read signInAt
        // through its state delegate when they run, so they see the current target without being
        // re-remembered.
        when {
            contourShown -> ContourSetupScreen(
                run = { container.setUpContour(it) },
                onDone = remember(container) {
                    {
                        // Closes setup and ends any add. While signed out with no target,
                        // contourShown stays true regardless.
                        container.contourSetupOpen.value = false
                        container.cancelAddServer()
                    }
                },
                onServer = remember(container) {
                    {
                        // Closing setup as well as setting the target lets contourShown turn
                        // false, so the next composition moves on to the sign-in screen. Setting
                        // the target alone would leave settingUp true.
                        container.contourSetupOpen.value = false
                        openSignIn(container, signInAtState, null)
                    }
                },
                onRecoveryKey = remember(container) { { email: String? -> openSignIn(container, signInAtState, email) } },
                onCancel = if (c != null && !settingUp) remember(container) { { container.cancelAddServer() } } else null,
                existingContour = existingContour,
                initial = ServerChoice.of(container.prefs.chatsHome, existingContour),
            )
            // Signed out with a sign-in target: sign in at that server.
            c == null -> DesktopLoginScreen(
                onLoggedIn = remember(container) { { credentials: Credentials -> loginOnSignIn(container, signInAtState, credentials) } },
                initialServer = signInAt,
                onBack = remember { { signInAt = null } },
                onLoggedInByPhone = remember(container) { { credentials: Credentials -> loginAndSwitch(container, signInAtState, credentials) } },
            )
            // Adding a server: the same fields, with a way to cancel back to the current server.
            addingServer -> DesktopLoginScreen(
                onLoggedIn = remember(container) { { credentials: Credentials -> loginOnAddServer(container, signInAtState, credentials) } },
                // Clears the target as well, so a later add or sign-out does not reopen sign-in
                // at this URL.
                onCancel = remember(container) { { cancelSignIn(container, signInAtState) } },
                initialServer = signInAt,
                onLoggedInByPhone = remember(container) { { credentials: Credentials -> loginAndSwitchFromAdd(container, signInAtState, credentials) } },
            )
            // Signed in: the desktop chat screen, keyed on the client so it is rebuilt on
            // sign-out/sign-in, with the chat window controls provided to the subtree.
            else ->
                key(c) {
                    // The chat subtree reads the window and tear-off callbacks from these locals
                    // rather than from parameters.
                    CompositionLocalProvider(
                        LocalOpenChatWindow provides openChatWindow,
                        LocalTearOffTab provides tearOffTab,
                    ) {
                        SignedIn(container, c, registry)
                    }
                }
        }
    }

    // Keyboard shortcuts reference, over the current screen.
    if (help) ShortcutsDialog(onDismiss = onHelpDismiss)
}

/**
 * Desktop body: the optional title bar above the locked pane area. Presses in the pane area
 * are reported to the container, and Ctrl+wheel zooms the interface.
 */
@Composable
private fun DesktopContentBody(
    container: DesktopContainer,
    titleBar: (@Composable () -> Unit)?,
    prefs: AppPrefs,
    help: Boolean,
    onHelpDismiss: () -> Unit,
    openChatWindow: ((String) -> Unit)?,
    tearOffTab: ((ChatPanes) -> Unit)?,
    registry: ChatRegistry?,
) {
    val clientState by container.client.collectAsState()
    // Copied into a plain local so the pane lambda captures a single value of the client state for
    // this composition.
    val c = clientState
    Column(Modifier.fillMaxSize()) {
        titleBar?.invoke()
        // weight(1f) gives the pane area all the height the title bar leaves. With no title bar,
        // that is the whole column.
        Box(
            Modifier.fillMaxWidth().weight(1f)
                .onPointerEvent(PointerEventType.Press) { onNavigationButtons(container, this, it) }
                .zoomByCtrlWheel(prefs),
        ) {
            Locked(container) {
                DesktopBody(
                    container,
                    c,
                    help,
                    onHelpDismiss,
                    openChatWindow,
                    tearOffTab,
                    registry,
                )
            }
        }
    }
}

/**
 * The window's shell below the title bar: [DesktopContentBody] in [modifier], without a title
 * bar or help dialog of its own, since [DesktopContent] draws both.
 */
@Composable
fun DesktopShell(
    container: DesktopContainer,
    prefs: AppPrefs,
    modifier: Modifier,
    registry: ChatRegistry?,
    openChatWindow: ((String) -> Unit)?,
    tearOffTab: ((ChatPanes) -> Unit)?,
) = Box(modifier) {
    DesktopContentBody(container, null, prefs, false, {}, openChatWindow, tearOffTab, registry)
}

/** Recomposition entry that re-invokes [DesktopContent] with the same arguments. */
@Composable
private fun redrawDesktopContent(
    container: DesktopContainer,
    help: Boolean,
    onHelpDismiss: () -> Unit,
    titleBar: (@Composable () -> Unit)?,
    registry: ChatRegistry?,
    openChatWindow: (String) -> Unit,
    tearOffTab: (ChatPanes) -> Unit,
) {
    DesktopContent(container, help, onHelpDismiss, titleBar, registry, openChatWindow, tearOffTab)
}

/** Ctrl+wheel zoom that steps the zoom level stored in [prefs] up or down by one. */
fun Modifier.zoomByCtrlWheel(prefs: AppPrefs): Modifier =
    zoomByCtrlWheel { zoom(prefs, if (it) 1 else -1) }

@Composable
private fun redrawSignedIn(
    container: DesktopContainer,
    client: HappierClient,
    shared: ChatRegistry,
) {
    SignedIn(container, client, shared)
}

private fun focusLeaf(
    leaf: PaneLeaf,
    panes: ChatPanes,
): ChatPanes = panes.focus(leaf.id)

/** Renders one detached chat window. */
@Composable
private fun desktopAppChatWindow(
    scope: ApplicationScope,
    container: DesktopContainer,
    client: HappierClient,
    registry: ChatRegistry,
    model: ChatWindowModel,
    icon: ImageBitmap,
    chatWindows: SnapshotStateList<ChatWindowModel>,
    windowKeys: MutableIntState,
) {
    // Stable close callback per window.
    val onClose = remember(model) { { chatWindows.remove(model); Unit } }
    // Remembered without keys, so this lambda keeps the chatWindows and windowKeys passed on first
    // composition, even if later calls pass others.
    val onPanes = remember {
        { panes: ChatPanes ->
            tearOff(chatWindows, windowKeys, panes)
        }
    }
    scope.ChatWindow(container, client, registry, model, icon, onClose, onPanes)
}

/**
 * Sets this window's caption colours to the in-app theme and wraps the content in a
 * theme-coloured [Surface].
 */
@Composable
private fun themedSurface(content: @Composable () -> Unit) {
    // Reads LocalAppWindow, so this must be composed inside a window that provides it.
    CaptionInAppColors(LocalAppWindow.current)

    // Paint the entire window background with the active theme.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        content()
    }
}

/**
 * Wraps [content] in [ZenmeRexTheme] (driven by [theme] and [themeChoice]) with the app's
 * context menu, [RussianLocalization] and a theme-tinted scrollbar style.
 */
@Composable
private fun themedContent(
    theme: ThemeMode,
    themeChoice: ThemeChoice,
    content: @Composable () -> Unit,
) {
    // Every window wraps its content this way, so windows share one theme and one localization.
    ZenmeRexTheme(theme, false, themeChoice) {
        CompositionLocalProvider(
            LocalContextMenuRepresentation provides AppContextMenuRepresentation,
            LocalLocalization provides RussianLocalization,
            // A clear, theme-tinted scrollbar thumb.
            LocalScrollbarStyle provides ScrollbarStyle(
                minimalHeight = 32.dp,
                thickness = 6.dp,
                shape = RoundedCornerShape(50),
                hoverDurationMillis = 250,
                unhoverColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.28f),
                hoverColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.50f),
            ),
            content = content,
        )
    }
}

/** Mouse back/forward buttons as in-app Back/Forward; ignores other presses. */
private fun onNavigationButtons(
    container: DesktopContainer,
    scope: AwaitPointerEventScope,
    event: PointerEvent,
) {
    when {
        // Back is checked first, so a press with both side buttons down sends only Back.
        event.buttons.isBackPressed -> container.inbox.commands.tryEmit(ShellCommand.Back)
        event.buttons.isForwardPressed -> container.inbox.commands.tryEmit(ShellCommand.Forward)
    }
}

/** The computer-setup screen. */
@Composable
private fun computerSetupScreen(container: DesktopContainer, client: HappierClient) {
    DesktopComputerSetup(container, client)
}

/** Opens the sign-in screen at the contour's public URL, or the default server. */
private fun openSignIn(container: DesktopContainer, signInAt: MutableState<String?>, url: String?) {
    // When the contour has no public URL, sign-in opens at the default server instead.
    signInAt.value = container.contour.publicUrl() ?: "https://server.example"
}

/** Closes sign-in and logs in with [credentials]. */
private fun loginOnSignIn(container: DesktopContainer, signInAt: MutableState<String?>, credentials: Credentials) {
    // Sign-in is cleared before login starts, so the screen stays closed even if login throws.
    signInAt.value = null
    container.login(credentials)
}

/** Closes sign-in and logs in with [credentials], with the login flag set. */
private fun loginAndSwitch(container: DesktopContainer, signInAt: MutableState<String?>, credentials: Credentials) {
    signInAt.value = null
    container.login(credentials, true)
}

/** Closes sign-in and logs in with [credentials] from the add-server flow. */
private fun loginOnAddServer(container: DesktopContainer, signInAt: MutableState<String?>, credentials: Credentials) {
    signInAt.value = null
    container.login(credentials)
}

/** Cancels the sign-in/add-server flow. */
private fun cancelSignIn(container: DesktopContainer, signInAt: MutableState<String?>) {
    // The sign-in state is cleared first, then the add-server flow is cancelled.
    signInAt.value = null
    container.cancelAddServer()
}

/** Closes sign-in and logs in with [credentials] from the add flow, with the login flag set. */
private fun loginAndSwitchFromAdd(container: DesktopContainer, signInAt: MutableState<String?>, credentials: Credentials) {
    signInAt.value = null
    container.login(credentials, true)
}

/** The in-app signed-in shell. */
@Composable
private fun signedInContent(container: DesktopContainer, client: HappierClient, registry: ChatRegistry) {
    SignedIn(container, client, registry)
}
