package com.zenmerex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.LocalBubbleGlass
import com.zenmerex.app.ui.LocalGlass
import com.zenmerex.app.ui.LocalGlassZones
import com.zenmerex.app.ui.LocalLightEffects
import com.zenmerex.app.ui.files.LocalRemoteFiles
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.shell.ChatPanes
import com.zenmerex.app.ui.theme.LocalDisplayPrefs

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
    ) { AppWindowTheme(theme, themeChoice, content) }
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
    DesktopThemed(container) {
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
            // If reading the build config throws, the gate gets a null version.
            com.zenmerex.app.BuildConfig.VERSION_NAME
        } catch (e: Exception) {
            null
        }
        ui.strings.ReleaseNotesGate(prefs, appVersion)

        // Help dialog: dismissing clears the one shared request.
        if (help) {
            HelpScreen(
                strings = ui.strings.strings,
                onDismiss = onHelpDismiss,
            )
        }
    }
}
/**
 * Zoom (UI scale) by Ctrl + mouse wheel over any part of the app.
 * Ctrl+wheel UP zooms in, Ctrl+wheel DOWN zooms out; plain wheel scrolling is
 * untouched. Observed on the Initial pass so it works over scrollable surfaces
 * that would otherwise eat the scroll.
 */
fun Modifier.zoomByCtrlWheel(prefs: AppPrefs): Modifier =
    zoomByCtrlWheel { up -> prefs.zoomBy(if (up) 1 else -1) }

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
