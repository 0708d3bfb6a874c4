package com.zenmerex.desktop

import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.isForwardPressed
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.shell.ChatPanes
import com.zenmerex.app.ui.shell.ShellCommand
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.app.ui.theme.ThemeChoice
import com.zenmerex.desktop.node.DesktopComputerSetup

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
            desktopAppChatPanes(chatWindows, windowKeys, panes)
        }
    }
    ChatWindow(scope, container, client, registry, model, icon, onClose, onPanes)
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
    setSignInAt(signInAt, container.contour.publicUrl() ?: "https://server.example")
}

/** Closes sign-in and logs in with [credentials]. */
private fun loginOnSignIn(container: DesktopContainer, signInAt: MutableState<String?>, credentials: Credentials) {
    // Sign-in is cleared before login starts, so the screen stays closed even if login throws.
    setSignInAt(signInAt, null)
    container.login(credentials)
}

/** Closes sign-in and logs in with [credentials], with the login flag set. */
private fun loginAndSwitch(container: DesktopContainer, signInAt: MutableState<String?>, credentials: Credentials) {
    setSignInAt(signInAt, null)
    container.login(credentials, true)
}

/** Closes sign-in and logs in with [credentials] from the add-server flow. */
private fun loginOnAddServer(container: DesktopContainer, signInAt: MutableState<String?>, credentials: Credentials) {
    setSignInAt(signInAt, null)
    container.login(credentials)
}

/** Cancels the sign-in/add-server flow. */
private fun cancelSignIn(container: DesktopContainer, signInAt: MutableState<String?>) {
    // The sign-in state is cleared first, then the add-server flow is cancelled.
    setSignInAt(signInAt, null)
    container.cancelAddServer()
}

/** Closes sign-in and logs in with [credentials] from the add flow, with the login flag set. */
private fun loginAndSwitchFromAdd(container: DesktopContainer, signInAt: MutableState<String?>, credentials: Credentials) {
    setSignInAt(signInAt, null)
    container.login(credentials, true)
}

/** The in-app signed-in shell. */
@Composable
private fun signedInContent(container: DesktopContainer, client: HappierClient, registry: ChatRegistry) {
    SignedIn(container, client, registry)
}
