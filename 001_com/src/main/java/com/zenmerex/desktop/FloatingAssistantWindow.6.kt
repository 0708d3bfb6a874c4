package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.assistants.PresenceLooked
import java.awt.Point

internal class FloatingAssistantWindow(
    private val prefs: AppPrefs,
    private val desktopPrefs: DesktopPrefs,
    private val current: () -> Boolean,
    private val unlocked: () -> Boolean,
    private val onOpenChat: (String) -> Unit,
    private val onOpenProfile: (String) -> Unit,
    private val state: FloatingAssistantState,
) : AutoCloseable {
    companion object

    @Composable
    private fun FrameWindowScope.PresenceContent() {
        FloatingTheme(prefs, desktopPrefs) {
            val look by prefs.presenceLook.collectAsState()
            // The docked bubble is drawn at a reduced scale.
            val windowScale = remember(look, docked) {
                // For example, a look scale of 2.0 gives 1.15 while docked and 2.0 otherwise.
                look.scale * if (docked) 0.575f else 1f
            }
            // Runs on first composition and again on each scale change, so the window size and
            // anchor follow the scale.
            LaunchedEffect(windowScale) { sizeAndAnchor(windowScale) }
            PresenceLooked(look.copy(scale = windowScale)) { PresenceContentBody(windowScale) }
        }
    }

    private fun openChat(id: String) {
        // Does nothing unless both checks pass. The bubble collapses and refreshes before the chat
        // handler runs.
        if (current() && unlocked()) {
            state.collapse()
            refresh()
            onOpenChat(id)
        }
    }

    private fun startDragAt(it: Point) {
        startDrag(it)
    }

    private fun openProfile(id: String) {
        // Same gate as opening a chat, but the bubble is not collapsed.
        if (current() && unlocked()) onOpenProfile(id)
    }

    private fun dragFrom(edge: Int, at: Point) {
        startDrag(at, edge)
    }
}
