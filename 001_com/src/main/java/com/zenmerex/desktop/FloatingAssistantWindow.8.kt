package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.FrameWindowScope
import com.zenmerex.app.AppPrefs

// Members used here and declared elsewhere in the class:
//   private val bubbleText: String?
//   private val bubbleTitle: String
//   fun open(z: Boolean = false, z1: Boolean = false)
//   private fun clearBubble()
//   private fun onBubbleMeasuredHeight(text: String, height: Int)
class FloatingAssistantWindow(
    private val prefs: AppPrefs,
    private val desktopPrefs: DesktopPrefs,
) : AutoCloseable {

    /**
     * While false, dismissing the bubble also calls open().
     */
    private var bubbleLocal = false

    @Composable
    private fun FrameWindowScope.bubbleWindow() {
        FloatingTheme(prefs, desktopPrefs) {
            bubbleLayer()
        }
    }

    @Composable
    private fun bubbleLayer() {
        // A null bubbleText renders as empty, and the same captured text is reported with the
        // measured height, so the height always matches what was drawn.
        val text = bubbleText.orEmpty()
        FloatingHintContent(
            text,
            { h -> onBubbleMeasuredHeight(text, h) },
            bubbleTitle,
            {
                clearBubble()
                // A bubble that was not opened locally brings the main window back up.
                if (!bubbleLocal) open()
            },
        )
    }

    companion object
}
