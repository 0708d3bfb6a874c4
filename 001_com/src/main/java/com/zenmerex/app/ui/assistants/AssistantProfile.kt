package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.zoomedAbout

// Full-screen assistant face: double tap toggles a 2.6x zoom about the tap point,
// pinch zooms between 1x and 5x, and a single tap closes the view when not zoomed.
@Composable
private fun AssistantFace(name: String, pack: String, onClose: () -> Unit) {
    var zoom by remember { mutableStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    BackHandler { onClose() }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) {
                // A single tap closes only when unzoomed, so tapping a zoomed face never dismisses
                // it.
                detectTapGestures(
                    onDoubleTap = { tap ->
                        val centre = Offset(size.width / 2f, size.height / 2f)
                        if (zoom > 1.01f) { zoom = 1f; pan = Offset.Zero }
                        else { pan = zoomedAbout(pan, tap - centre, tap - centre, 2.6f); zoom = 2.6f }
                    },
                    onTap = { if (zoom <= 1.01f) onClose() },
                )
            }
            .pointerInput(Unit) {
                // The previous centroid (centroid minus this frame's pan) and the current one are
                // both taken relative to the box centre.
                detectTransformGestures(panZoomLock = false) { centroid, panChange, zoomChange, _ ->
                    val centre = Offset(size.width / 2f, size.height / 2f)
                    // Clamping before taking the ratio makes next / zoom the factor actually
                    // applied, so pan stays consistent at the 1x and 5x limits.
                    val next = (zoom * zoomChange).coerceIn(1f, 5f)
                    // The 1.01 tolerance absorbs float drift, so content re-centres once zoom
                    // returns to 1x.
                    pan = if (next <= 1.01f) Offset.Zero else
                        zoomedAbout(pan, centroid - panChange - centre, centroid - centre, next / zoom)
                    // Must run after the pan update, which divides by the previous zoom.
                    zoom = next
                }
            },
        contentAlignment = Alignment.Center,
    ) { assistantFaceContent(name, zoom, pan, pack, this) }
}

@Composable
private fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    Group { content() }
}

@Composable
private fun FoldedCard(title: String, open: Boolean, onOpen: (Boolean) -> Unit, body: @Composable () -> Unit) {
    ProfileCard { foldedCardContent(open, body, title, onOpen, this) }
}

private val PortraitText: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface

private val PortraitQuiet: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
