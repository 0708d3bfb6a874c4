package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.io.File
import androidx.compose.runtime.staticCompositionLocalOf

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

/**
 * The viewer's host-window chrome, delivered as a CompositionLocal so the app
 * root can provide it once for every viewer. `null` where there is no host
 * window chrome.
 */
val LocalViewerChrome = staticCompositionLocalOf<ViewerChrome?> { null }

/**
 * A chat's pictures: maps a [FileTarget] to the list of targets and the index
 * of the given one. `null` outside a chat.
 */
val LocalChatGallery = staticCompositionLocalOf<((FileTarget) -> Pair<List<FileTarget>, Int>?)?> { null }

/**
 * Whether two [FileTarget]s name the same file. Without media on either side
 * they match by machine and path; otherwise by their media handle.
 */
fun sameFile(a: FileTarget, b: FileTarget): Boolean =
    if (a.media == null && b.media == null) a.machineId == b.machineId && a.path == b.path
    else a.media?.handle == b.media?.handle

/**
 * Where a viewer can be hosted outside the screen that opened it; null where none is provided.
 * Being static, providing a new value recomposes everything under the provider rather than only
 * readers.
 */
val LocalViewerElsewhere = staticCompositionLocalOf<ViewerElsewhere?> { null }
