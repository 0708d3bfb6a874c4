package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.player.MediaFocus
import com.zenmerex.app.ui.video.VideoHost
import com.zenmerex.app.ui.video.VideoPlayerView
import com.zenmerex.app.ui.video.toggle
import java.io.File
import kotlin.math.roundToInt

// ── Viewers ───────────────────────────────────────────────────────────────────────

private const val ZOOM_BUCKET = 100
/**
 * Snaps to whole steps of 1.0 with a floor of 1.0: 1.37 becomes 1.0, 2.6 becomes 3.0, and 0.2
 * becomes 1.0 instead of 0.
 */
private fun snapZoom(raw: Float): Float =
    (raw * 100f / ZOOM_BUCKET).roundToInt().coerceAtLeast(1) * ZOOM_BUCKET / 100f

/** What a page supports, reported up so the sheet can show/hide its toolbar modes. */
class ViewerPage {
    var hasPdf: Boolean by mutableStateOf(false); internal set
    var pdfZoom: Float by mutableStateOf(0f); internal set
    internal var pdfSetZoom: ((Float) -> Unit)? = null
    var hasPlayback: Boolean by mutableStateOf(false); internal set
    internal var toggle: (() -> Unit)? = null
    fun togglePlayback() { toggle?.invoke() }

    /** Called when the open page enters / leaves the full-video ("fill") state. */
    var onFill: ((Boolean) -> Unit)? = null

    /**
     * The zoom setter is stored with the flags so the sheet's toolbar can drive the page's zoom.
     */
    internal fun setPdf(zoom: Float, supported: Boolean, set: (Float) -> Unit) {
        hasPdf = supported
        pdfZoom = zoom
        pdfSetZoom = set
    }

    /**
     * hasPlayback is only ever set true here and never reset in this class.
     */
    internal fun setToggle(block: () -> Unit) {
        hasPlayback = true
        toggle = block
    }
}

/** Plays a video file in the pager through the engine handed out by [VideoHost]. */
@Composable
private fun VideoPage(
    target: FileTarget,
    key: String,
    page: ViewerPage,
    f: File,
    active: Boolean,
    onClose: () -> Unit,
    onOutside: (() -> Unit)? = null,
) {
    // Keyed on the path too, so switching to another file fetches the engine for that file.
    val held = remember(key, f.path) { VideoHost.engineFor(key, f) }
    val engine = held.first
    // Handoff state lives out here, keyed on the held engine, so it outlives any single effect run.
    var handed by remember(held) { mutableStateOf(false) }
    // Keyed on held, so focus is dropped when the file or key changes or the page leaves
    // composition.
    DisposableEffect(held) {
        onDispose {
            if (handed) {
                MediaFocus.release(engine)
                handed = false
            }
        }
    }

    // Reruns on every change of active. A page that is not active is paused and does not register
    // its toggle.
    LaunchedEffect(engine, active) {
        if (active) {
            page.setToggle {
                // Pressing play on this page takes media focus; losing it pauses the engine.
                if (!engine.state.value.playing) {
                    MediaFocus.take(engine) { engine.pause() }
                }
                engine.toggle()
            }
        } else engine.pause()
    }
    VideoPlayerView(
        engine,
        Modifier.fillMaxSize(),
        active,
        {
            // Clearing handed here stops onDispose from releasing the same engine a second time.
            if (handed) {
                MediaFocus.release(engine)
                handed = false
            }
            onClose()
        },
        onOutside,
    )
}
