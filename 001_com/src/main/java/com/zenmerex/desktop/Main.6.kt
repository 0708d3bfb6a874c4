package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.shell.ShellCommand
import java.awt.AWTEvent
import java.awt.Frame
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities

private fun desktopAppLambda49005(container: DesktopContainer, visible: MutableState<Boolean>, frame: MutableState<Frame?>, id: String) {
    container.inbox.assistantProfile.value = id
    container.inbox.openSession.value = id
    desktopAppShow(visible, frame, "floating assistant: profile")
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
    val client = desktopAppLambda11(clientDelegate)
    val reg = registry
    // A fleet is built only when the floating assistant is enabled and both a client and a
    // registry exist; otherwise the state is set to null.
    val fleet = if (floatingEnabled && client != null && reg != null) {
        try {
            // The first check lets the fleet tell whether its client is still the current one, and
            // the second whether the lock is hiding content.
            FloatingAssistantFleet(client, reg, container.prefs, container.desktopPrefs, cacheKey(client.creds),
                { container.client.value === client },
                { !container.lock.contentHidden() },
                { id -> desktopAppLambda49002(container, visible, frame, id) },
                { desktopAppShow(visible, frame, "floating assistant: unlock") },
                { desktopAppLambda49004(floatingInUse, it) },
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
    FloatingAssistantFleet.choose(container.desktopPrefs, cacheKey(client.creds), key, available)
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
    container.onExit = { SwingUtilities.invokeLater { desktopAppQuit(container, appScope, floating) } }
    return scope.onDispose { container.onExit = null }
}

private fun desktopAppLambda562(container: DesktopContainer, visible: MutableState<Boolean>, frame: MutableState<Frame?>) {
    desktopAppShow(visible, frame, "tray: new chat")
    container.inbox.commands.tryEmit(ShellCommand.NewChat)
}

private fun desktopAppLambda570(tray: DesktopTray, scope: DisposableEffectScope): DisposableEffectResult {
    return scope.onDispose { tray.close() }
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
                desktopAppShow(visible, frame, if (link == null) "the app started again" else "a link")
            }
        }
    }
    return scope.onDispose { instance.onShow = null }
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
    ForegroundChat.setVisibility { f != null && f.isVisible && f.isActive && (f.extendedState and Frame.ICONIFIED) == 0 }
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
    ) desktopAppShow(visible, frame, "corner notice")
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
    val hide = remember(windowState, container, tray) { { desktopAppHide(container, tray, windowState, visible) } }
    val close = remember(container, windowState, tray, appScope) { { desktopAppClose(container, tray, windowState, visible, appScope, floating) } }
    val quit = remember(container, appScope) { { desktopAppQuit(container, appScope, floating) } }
    // No keys, so this callback is created once for the lifetime of the composition.
    val showHelp = remember { { desktopAppLambda9(help, true) } }
    TitleBar(window, windowState, container, hide, close, quit, showHelp)
}
