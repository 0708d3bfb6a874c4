package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.io.File

/**
 * The viewer's seams onto its host window: its window buttons, window dragging
 * and copying an image to the clipboard.
 */
interface ViewerChrome {
    /** The host window's buttons. */
    @Composable
    fun WindowButtons(onMaximize: () -> Unit, tint: Color)

    /**
     * Wrap the viewer's content so dragging it moves the host window.
     */
    @Composable
    fun DragArea(content: @Composable () -> Unit)

    /**
     * Copy the image [file] to the system clipboard. Returns whether the image
     * actually reached the clipboard.
     */
    fun copyImage(file: File): Boolean
}
