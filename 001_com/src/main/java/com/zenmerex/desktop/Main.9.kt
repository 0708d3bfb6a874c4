package com.zenmerex.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.shell.ChatPanes
import com.zenmerex.app.ui.shell.PaneLeaf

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
    openChatWindow: (PaneLeaf) -> Unit,
    tearOffTab: (PaneLeaf) -> Unit,
    registry: ChatRegistry,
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
                .onPointerEvent(PointerEventType.Press) { handlePointer(container, this, it) }
                .zoomByCtrlWheel(prefs),
        ) {
            Locked(container) {
                desktopPanes(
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

/** Recomposition entry that re-invokes [DesktopContent] with the same arguments. */
@Composable
private fun redrawDesktopContent(
    container: DesktopContainer,
    help: Boolean,
    onHelpDismiss: () -> Unit,
    titleBar: (@Composable () -> Unit)?,
    registry: ChatRegistry,
    openChatWindow: (PaneLeaf) -> Unit,
    tearOffTab: (PaneLeaf) -> Unit,
) {
    DesktopContent(container, help, onHelpDismiss, titleBar, registry, openChatWindow, tearOffTab)
}

/** Ctrl+wheel zoom that steps the zoom level stored in [prefs] up or down by one. */
fun Modifier.zoomByCtrlWheel(prefs: AppPrefs): Modifier =
    zoomByCtrlWheel { zoom(prefs, if (it) 1 else -1) }

/**
 * Ctrl+wheel calls [zoom] (true when scrolling up); while Ctrl is held the event's changes
 * are consumed.
 */
fun Modifier.zoomByCtrlWheel(zoom: (Boolean) -> Unit): Modifier =
    onPointerEvent(PointerEventType.Scroll) { e ->
        if (e.keyboardModifiers.isCtrlPressed) {
            // Only the first change's vertical delta is read. With no changes the delta is 0, so
            // no zoom step happens.
            val dy = e.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            // A negative y delta means scrolling up, which passes true, so [zoom] steps the level
            // by +1.
            if (dy != 0f) zoom(dy < 0f)
            // Changes are consumed whenever Ctrl is held, even with a zero delta, so content below
            // sees a consumed Ctrl+wheel event.
            e.changes.forEach { it.consume() }
        }
    }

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
