package com.zenmerex.desktop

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
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackDispatcher
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.HoveredMessage
import com.zenmerex.app.ui.shell.ShellCommand
import java.awt.Frame
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

object MainKt {

    /** Выход из приложения: закрываем плавающих ассистентов, гасим контейнер и завершаем приложение. */
    private fun DesktopAppQuit(
        container: DesktopContainer,
        scope: ApplicationScope,
        floating: MutableState<FloatingAssistantFleet?>,
    ) {
        // The floating fleet is closed and its state cleared before the container shuts down and
        // the application exits.
        DesktopAppLambda16(floating)?.close()
        DesktopAppLambda17(floating, null)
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
        DesktopAppLambda2(visible, false)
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
            DesktopAppLambda9(help, true)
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
                DesktopAppLambda9(help, true)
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

    private fun mainLambda4(dataDir: File, it: String) {
        // The log is initialised with dataDir before the warning is written.
        DesktopLog.init(dataDir)
        AppLog.w("Desktop", it)
    }

    private fun mainLambda7(it: String) {
        AppLog.i("Desktop", it)
    }

    @Composable
    private fun mainLambda13(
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
            registry.close()
            registryScope.cancel()
        }
    }

    private fun DesktopAppLambda47_0_0(
        chatWindows: SnapshotStateList<*>,
        mainActiveAt: AtomicLong,
        container: DesktopContainer,
        windowKeys: MutableIntState,
        floating: MutableState<FloatingAssistantFleet?>,
        visible: MutableState<Boolean>,
        frame: MutableState<Frame?>,
        sid: String,
    ): Boolean {
        return DesktopAppOpenNotified(chatWindows, mainActiveAt, container, windowKeys, floating, visible, frame, sid)
    }

    /** Пока главное окно в композиции, открытие чата из уведомления идёт через него. */
    private fun DesktopAppLambda47_0(
        container: DesktopContainer,
        chatWindows: SnapshotStateList<*>,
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
        DesktopAppShow(visible, frame, "floating assistant: open chat")
    }

    private fun DesktopAppLambda49_0_0_4(floatingInUse: MutableState<Boolean>, it: Boolean) {
        DesktopAppLambda20(floatingInUse, it)
    }
}
