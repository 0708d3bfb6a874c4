package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.files.AppViewers
import com.zenmerex.app.ui.files.RemoteFiles
import com.zenmerex.app.ui.files.localRemoteFiles
import com.zenmerex.app.ui.files.localViewerElsewhere
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.SwingUtilities

class FloatingAssistantWindow(
    backend: Backend,
    private val prefs: AppPrefs,
    private val desktopPrefs: DesktopPrefs,
    voice: VoiceClient?,

) : AutoCloseable {
    private val remoteFiles: RemoteFiles? = null

    private val state = FloatingAssistantState()

    /**
     * Set once the window is closed; checked by the deferred Swing callbacks.
     */
    private var disposed = false

    /** The bubble window. */
    private val card = run {
        // Undecorated, fixed-size and always on top; its size is set only by the layout code.
        val frame = ComposeWindow()
        frame.isUndecorated = true
        frame.isResizable = false
        frame.isAlwaysOnTop = true
        val onRead: (String, String, SpeechProvider?) -> Unit =
            { session, text, provider -> readAlong(session, text, provider) }
        frame.setContent {
            windowContent(onRead)
        }
        frame
    }

    // The last bubble height applied, to skip redundant relayouts.
    private var bubbleHeight = 0

    /** The size the face menu was last laid out for, to skip redundant relayouts. */
    private var faceMenuSize = Dimension()

    /**
     * The themed tree the bubble renders, with the window, the remote files
     * and the viewer host provided to it.
     */
    @Composable
    private fun themedContent(onRead: (String, String, SpeechProvider?) -> Unit) =
        FloatingTheme(
            prefs = prefs,
            desktopPrefs = desktopPrefs,
        ) {
            CompositionLocalProvider(
                localAppWindow provides card,
                localRemoteFiles provides remoteFiles,
                localViewerElsewhere provides AppViewers,
            ) {
                localsContent(onRead)
            }
        }

    /** The content of the bubble window. */
    @Composable
    private fun FrameWindowScope.windowContent(onRead: (String, String, SpeechProvider?) -> Unit) {
        themedContent(onRead)
        // Re-runs whenever the bubble opens or closes, the target session changes, or the list
        // opens or closes, so each of these relays out the open bubble.
        LaunchedEffect(state.expanded, state.target()?.session?.id, state.listOpen) {
            if (state.expanded) {
                // Once the bubble opens, focus lands on the composer.
                layoutBubble()
                card.requestFocus()
                // Deferred until after the window focus request is handled, so the composer gets
                // focus inside an already focused window.
                SwingUtilities.invokeLater { state.composerFocusRequester.requestFocus() }
            }
        }
    }

    /** The content of the face menu window. */
    @Composable
    private fun FrameWindowScope.faceMenuContent() {
        FloatingTheme(
            prefs = prefs,
            desktopPrefs = desktopPrefs,
        ) {
            // Keyed on each opening, so the menu starts fresh every time.
            key(faceMenuOpened) {
                FloatingFaceMenu(
                    state,
                    prefs,
                    desktopPrefs.floatingOpenChord()?.label,
                    {
                        // Every menu action closes the menu before acting.
                        closeFaceMenu()
                        open()
                    },
                    {
                        closeFaceMenu()
                        open(mic = true, primaryMic = true)
                    },
                    {
                        closeFaceMenu()
                        hide()
                    },
                    {
                        closeFaceMenu()
                        open()
                        state.settingsAsked = true
                    },
                    ::close,
                    { width, height ->
                        SwingUtilities.invokeLater {
                            val size = Dimension(width, height)
                            // Deferred callbacks can run after close, so a disposed window is
                            // skipped, and an unchanged size causes no relayout.
                            if (!disposed && faceMenuSize != size) {
                                faceMenuSize = size
                                layoutFaceMenu()
                            }
                        }
                    },
                )
            }
        }
    }

    /** Gives no text for an arranged placement. */
    private fun arrangedText(bounds: Rectangle): String? = null

    /**
     * Strips surrounding whitespace, e.g. "  hi \n" becomes "hi".
     */
    private fun noteText(text: String): String = text.trim()

    private fun offerText(text: String): String = text.trim()

    /** Applies a measured bubble height on the Swing thread while it still belongs to the shown text. */
    private fun applyBubbleHeight(text: String, height: Int) {
        // Measurements come from composition, so the layout change is deferred to the Swing event
        // thread.
        SwingUtilities.invokeLater {
            // A stale measurement is dropped: the height is applied only if the window is still
            // open, the bubble still shows the text it was measured for, and the height actually
            // changed.
            if (!disposed && text.isNotEmpty() && bubbleText == text && bubbleHeight != height) {
                bubbleHeight = height
                layoutBubble()
            }
        }
    }

    companion object
}
