package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.zenmerex.app.notify.NotifyPolicy

// Full-screen assistant profile screen.

/** The face, enlarged: pinch to zoom and drag to pan. */
@Composable
private fun AssistantFace(
    id: String,
    name: String,
    pack: String,
    onDismiss: () -> Unit,
    panel: Boolean
) {
    // Zoom and pan live only while the face view is shown, so each opening starts unzoomed and
    // centred.
    var zoom by remember { mutableStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    val file = rememberEmotionImage(id, pack, ExpressionMood.REST)
    Box(
        Modifier
            .fillMaxSize()
            .then(if (panel) Modifier else Modifier.background(Color.Black))
            .pointerInput(Unit) {
                // Each pinch multiplies the zoom, so two pinches of 1.5 give 2.25. Pan adds raw
                // screen pixels regardless of zoom.
                detectTransformGestures { _, panChange, zoomChange, _ ->
                    zoom *= zoomChange
                    pan += panChange
                }
            }
            .pointerInput(Unit) { detectTapGestures { onDismiss() } }
    ) {
        // Crop-to-fill so any source ratio fits the frame.
        AsyncImage(
            file, name, Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Scaling is about the layer centre, and translation is applied unscaled, so
                    // the pan matches finger movement.
                    scaleX = zoom
                    scaleY = zoom
                    translationX = pan.x
                    translationY = pan.y
                }
                .semantics { contentDescription = "$name, крупно" },
            contentScale = ContentScale.Crop,
            alignment = Alignment.Center
        )
    }
}

@Composable
fun AssistantProfile(
    name: String,
    pack: String,
    about: List<String>,
    role: String?,
    prompt: String = "",
    info: List<String> = emptyList(),
    id: String = "",
    notify: NotifyPolicy.Chat = NotifyPolicy.Chat(muted = false, muteSystem = false),
    archived: Boolean = false,
    canArchive: Boolean = false,
    canStop: Boolean = false,
    showPrompt: Boolean = true,
    onSettings: () -> Unit = {},
    onModel: () -> Unit = {},
    onNotify: () -> Unit = {},
    onFolder: () -> Unit,
    onRefresh: () -> Unit,
    onStop: () -> Unit = {},
    onExport: () -> Unit,
    onArchive: () -> Unit = {},
    onEditAbout: () -> Unit,
    onMemory: () -> Unit = {},
    // Extra action rows for the menu.
    extra: List<ActionButton> = emptyList(),
    // Shown in the top panel rather than full screen.
    panel: Boolean = false,
    // Closes the screen; also called when the content is dragged down far enough.
    onDismiss: () -> Unit
) {
    val clipboard = LocalClipboardManager.current
    Surface {
        val scope = rememberCoroutineScope()
        // Vertical offset in pixels; 0 means the screen sits in place.
        val drag = remember { Animatable(0f) }
        val scroll = rememberScrollState()
        var copied by remember { mutableStateOf(false) }
        var faceOpen by remember { mutableStateOf(false) }
        var copiedId by remember { mutableStateOf(false) }
        var promptOpen by remember { mutableStateOf(false) }
        var infoOpen by remember { mutableStateOf(false) }
        // The "copied" marks reset themselves after a moment.
        LaunchedEffect(copied) {
            // The effect reruns only when the flag changes, so setting it to true again while
            // already true does not restart the delay.
            if (copied) {
                delay(1500)
                copied = false
            }
        }
        // A separate timer lets the ID mark clear on its own schedule.
        LaunchedEffect(copiedId) {
            if (copiedId) {
                delay(1500)
                copiedId = false
            }
        }
        // The drag offset is applied as a layer translation, so following the finger costs no
        // relayout. Release past a quarter of the height closes; at 2000 px that is beyond 500 px,
        // otherwise it springs back to 0.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = drag.value }
                .background(MaterialTheme.colorScheme.background)
                .pointerInput(Unit) {
                    // Drag down while scrolled to the top to close.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (drag.value > size.height / 4f) onDismiss()
                            else scope.launch { drag.animateTo(0f) }
                        }
                    ) { _, dy ->
                        if (scroll.value == 0) {
                            // Dragging moves the screen only while the list is at its top, and
                            // never above its resting place; upward drags stop at zero.
                            scope.launch { drag.snapTo((drag.value + dy).coerceAtLeast(0f)) }
                        }
                    }
                }
        ) {
            // Arguments are positional, so their order must match the parameter list exactly. Each
            // state is passed with its setter so the child can change it.
            ProfileUpdate(
                scroll, name, pack, onDismiss, role, id, onSettings, onModel, notify, onNotify,
                onFolder, faceOpen, { faceOpen = it }, onMemory, showPrompt, extra, about, clipboard,
                onEditAbout, copied, { copied = it }, promptOpen, { promptOpen = it }, prompt,
                infoOpen, { infoOpen = it }, onRefresh, onExport, archived, canArchive, onArchive,
                canStop, onStop, info, copiedId, { copiedId = it }
            )
        }
    }
}
