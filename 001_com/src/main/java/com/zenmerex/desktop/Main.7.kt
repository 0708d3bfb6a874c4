package com.zenmerex.desktop

import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import com.zenmerex.app.toolshelp.HelpSection
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.settings.LocalOwnServerPhonePairing
import com.zenmerex.app.ui.shell.ChatPanes
import com.zenmerex.app.ui.shell.ChatWindowModel
import com.zenmerex.app.ui.shell.LocalSummonHelper
import com.zenmerex.desktop.node.ownServerPhonePairing

/**
 * Defaults to null, so composables outside DesktopApp see no container.
 */
val LocalDesktop = staticCompositionLocalOf<DesktopContainer?> { null }

@Composable
fun ApplicationScope.DesktopApp(
    container: DesktopContainer,
    tray: DesktopTray,
    registry: ChatRegistry,
    ownFrame: Boolean,
    summonHelper: (HelpSection) -> Unit,
) {
    var visible by remember { mutableStateOf(true) }
    var floating by remember { mutableStateOf(false) }
    var help by remember { mutableStateOf(false) }
    var frame by remember { mutableStateOf(false) }
    val windowState = rememberWindowState()
    val chatWindows = remember { mutableStateListOf<ChatWindowModel>() }
    // Only ever incremented, so a key is never reused after its window closes; key() below then
    // keeps each window's state with its own model when others are removed.
    var windowKeys by remember { mutableIntStateOf(0) }

    fun openChatWindow(sid: String) {
        // Opening a session the user already has open must FOCUS its window, not stack a
        // duplicate — so match on sid = the currently shown tab, else the detached sid, else
        // the window's FIRST pane.
        val existing = chatWindows.firstOrNull {
            // && binds tighter than ||, so the detached sid matches only while the first tab is
            // shown.
            it.tabs[it.activeTab].sid == sid
                || it.activeTab == 0 && it.detachedSid == sid
                || it.tabs[0].sid == sid
        }
        if (existing != null) {
            existing.mode = null
            existing.windowState.isMinimized = false
            // A counter rather than a flag, so repeated focus requests for the same window each
            // produce a new value.
            existing.focusSignal++
            return
        }
        chatWindows += ChatWindowModel(
            keyNo = windowKeys++,
            detachedSid = sid,
            windowState = WindowState(
                placement = WindowPlacement.Floating,
                position = WindowPosition(Alignment.Center),
                size = DpSize(960.dp, 720.dp),
            ),
        )
    }

    fun tearOff(panes: ChatPanes) {
        chatWindows += ChatWindowModel(
            keyNo = windowKeys++,
            panes = panes,
            windowState = WindowState(
                placement = WindowPlacement.Floating,
                position = WindowPosition(Alignment.Center),
                size = DpSize(960.dp, 720.dp),
            ),
        )
    }

    // Closing the main window only hides it; in this code the app exits only through the title
    // bar's onExit.
    Window(
        onCloseRequest = { visible = false },
        state = windowState,
        visible = visible,
        undecorated = ownFrame,
        alwaysOnTop = floating,
    ) {
        var framed by remember { mutableStateOf(false) }
        val hits = remember { TitleBarHitTest() }
        // Runs once for this window, so framed stays false until it finishes and the first frames
        // draw with a drag area.
        LaunchedEffect(Unit) {
            // Short-circuits, so windowManagerFramed is only called when the app draws its own
            // frame.
            framed = ownFrame && windowManagerFramed(window, hits, container)
            frame = framed
        }
        CompositionLocalProvider(
            LocalAppWindow provides window,
            LocalDesktop provides container,
            LocalTitleBarHits provides hits,
            LocalOwnServerPhonePairing provides remember(container) { ownServerPhonePairing(container) },
        ) {
            // Null when the system decorates the window, so no custom title bar is drawn.
            val bar: (@Composable () -> Unit)? = if (ownFrame) @Composable {
                val content = @Composable {
                    DesktopTitleBar(
                        windowState = windowState,
                        container = container,
                        tray = tray,
                        floating = floating,
                        onFloatingChange = { floating = it },
                        onHelp = { help = true },
                        onHide = { visible = false },
                        onExit = { exitApplication() },
                    )
                }
                // A title bar the window manager already frames needs no drag area of its own.
                if (framed) content() else WindowDraggableArea { content() }
            } else null
            CompositionLocalProvider(LocalSummonHelper provides summonHelper) {
                DesktopContent(
                    container,
                    help,
                    { help = false },
                    bar,
                    registry,
                    { openChatWindow(it) },
                    { tearOff(it) },
                )
            }
        }
    }

    // Chat windows are composed beside the main window, not inside it, so hiding the main window
    // leaves them open.
    for (model in chatWindows) {
        key(model.keyNo) {
            ChatWindow(
                model = model,
                onClose = { chatWindows -= model },
                onTearOff = { tearOff(it) },
            )
        }
    }
}
