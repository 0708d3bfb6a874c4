package com.zenmerex.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.FilterNone
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

/**
 * Caption buttons of the window: minimise, maximise / restore and close.
 *
 * [journal], when given, names the journal that the minimise command is logged to.
 * [nativeHits] is handed to each caption button together with its key.
 */
@Composable
fun WindowButtons(
    state: WindowState,
    onClose: () -> Unit,
    journal: String? = null,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    nativeHits: TitleBarHitTest? = null,
) {
    CaptionButton(
        key = "min",
        icon = Icons.Outlined.Remove,
        label = "Свернуть",
        danger = false,
        tint = tint,
        nativeHits = nativeHits,
    ) {
        // Logged before minimising; with no journal the window still minimises and only the log
        // entry is skipped.
        journal?.let { WindowJournal.command(it, "title bar: minimise") }
        state.isMinimized = true
    }
    // Read during composition; the max button's click captures this value, and changing placement
    // recomposes, which swaps the icon and label for the next click.
    val maximised = state.placement == WindowPlacement.Maximized
    CaptionButton(
        key = "max",
        icon = if (maximised) Icons.Outlined.FilterNone else Icons.Outlined.CropSquare,
        label = if (maximised) "Свернуть в окно" else "Развернуть",
        danger = false,
        tint = tint,
        nativeHits = nativeHits,
    ) { state.placement = if (maximised) WindowPlacement.Floating else WindowPlacement.Maximized }
    // Closing is left to onClose, and this is the only button marked as danger.
    CaptionButton(
        key = "close",
        icon = Icons.Outlined.Close,
        label = "Закрыть",
        danger = true,
        tint = tint,
        nativeHits = nativeHits,
    ) { onClose() }
}
