package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.ui.OnGlass
import com.zenmerex.desktop.LocalAppWindow
import java.awt.Frame

/**
 * Hosts the app-scoped [FileViewer]s that detached panes open. At most one at a time app-wide
 * (a new open replaces the last). Also creates the viewer's standalone [ViewerOverAll] and
 * provides its own frame as [LocalAppWindow].
 */
object AppViewers : ViewerElsewhere {
    private class Shown(
        val open: ViewerOpen,
        val locals: CompositionLocalContext,
        val onClose: () -> Unit,
    )

    /**
     * Compose state, so Host recomposes whenever a viewer is shown or revoked.
     */
    private var shown: Shown? by mutableStateOf(null)

    override fun show(open: ViewerOpen, locals: CompositionLocalContext, onClose: () -> Unit): () -> Unit {
        /**
         * A new instance per call, so identity tells two shows apart even when their arguments are
         * equal.
         */
        val mine = Shown(open, locals, onClose)
        shown = mine
        // Revoke only our own — a replacement may already hold the slot.
        return { if (shown === mine) shown = null }
    }

    /** Targets currently open in a detached viewer. */
    val showing: List<FileTarget>? get() = shown?.open?.targets

    @Composable
    fun Host() {
        // Close the viewer on lock — a window holding decrypted plaintext must not outlive the
        // lock. Nothing is rendered while locked, and the effect clears `shown`.
        val locked = AppLock.current?.locked?.collectAsState()?.value ?: false
        LaunchedEffect(locked) { if (locked) shown = null }
        // Checked directly as well, because the effect runs only after this composition; without
        // it the viewer would still render for one frame after locking.
        val s = if (locked) null else shown
        if (s == null) return
        // Runs the viewer under the opener's composition locals rather than this host's.
        CompositionLocalProvider(s.locals) {
            // Give the viewer a standalone float-over-all host near the current window;
            // `localViewerElsewhere = null` so it is never re-handed to another window.
            val near = LocalAppWindow.current
            // Not keyed on `near`, so it survives a rebuilt host; it stays null until the host
            // reports its frame.
            val ownState = remember { mutableStateOf<Frame?>(null) }
            val all = remember(near) { ViewerOverAll(near) { ownState.value = it } }
            CompositionLocalProvider(
                LocalViewerElsewhere provides null,
                LocalViewerOverAll provides all,
                LocalAppWindow provides ownState.value,
            ) {
                OnGlass {
                    FileViewer(
                        targets = s.open.targets,
                        start = s.open.start,
                        // Guard by identity so a stale viewer's close never clears a *newer*
                        // viewer already in the slot.
                        onClose = { if (shown === s) shown = null; s.onClose() },
                    )
                }
            }
        }
    }
}
