package com.zenmerex.app.ui.files

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.GifPictures
import com.zenmerex.app.ui.rememberGifFrame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Shows a picture file with zoom and pan: decodes the image and animated frames,
// keeps the zoom and offset state, and handles taps, drags and the outside-click callback.
@Composable
private fun ZoomableImage(
    f: File,
    onZoom: (Boolean) -> Unit = { },
    turn: Int = 0,
    onOutside: (() -> Unit)? = null
) {
    // 2048 dp converted to pixels and capped at 4096: density 1.5 gives 3072 px, density 3 gives
    // 6144, which is capped to 4096.
    val screenPx = with(LocalDensity.current) { 2048.dp.roundToPx() }
    val maxSide = screenPx.coerceAtMost(MAX_DOWNSAMPLED_SIDE)
    var bmp by remember(f) { mutableStateOf<ImageBitmap?>(null) }
    var gif by remember(f) { mutableStateOf<GifPictures?>(null) }
    LaunchedEffect(f) {
        bmp = withContext(Dispatchers.IO) { decodeBitmap(f, maxSide) }
        gif = withContext(Dispatchers.IO) { decodeGif(f) }
    }

    var scale by remember { mutableFloatStateOf(1f) }
    var off by remember { mutableStateOf(Offset.Zero) }
    val scope = rememberCoroutineScope()
    val tapZoom = remember { mutableStateOf<Job?>(null) }
    var sharp by remember(f) { mutableStateOf<ImageBitmap?>(null) }
    // Keying the effect below on this flag reruns it only when zoom crosses 1×, not on every scale
    // change.
    val zoomed = scale > 1f
    LaunchedEffect(f, zoomed, bmp) {
        // Decode the sharp full-res bitmap only when the capped one can look soft —
        // the zoomed decode limit is above the normal cap, the image itself is big enough to
        // be capped, and zoom is already engaged so it streams in after zoom begins.
        val base = bmp
        if (zoomed && sharp == null && gif == null &&
            zoomedImageMaxSide > maxSide && base != null &&
            maxOf(base.width, base.height) >= maxSide
        ) {
            val hi = withContext(Dispatchers.IO) { decodeSharp(f) }
            // The sharp decode is kept only if it is wider than the capped bitmap; otherwise sharp
            // stays null and the decode is tried again on a later zoom change.
            sharp = hi.takeIf { it != null && it.width > base.width }
        }
    }
    val gifFrame = rememberGifFrame(gif)
    // An animated frame wins over the sharp bitmap, which wins over the capped one; until one
    // exists, only the spinner is composed and nothing below runs.
    val shown = gifFrame ?: sharp ?: bmp ?: run {
        CircularProgressIndicator(); return
    }

    // Reset zoom whenever the image rotation changes and report it as unzoomed.
    LaunchedEffect(turn) {
        scale = 1f
        off = Offset.Zero
        onZoom(false)
    }

    // The tap handler restarts only on turn or size changes, so this lets it see the latest
    // onOutside.
    val onOutsideClick = rememberUpdatedState(onOutside)
    val bars = LocalViewerBars.current
    Image(
        bitmap = shown,
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            // Double-tap toggles 1×/2.5×; a single tap outside the picture calls onOutside,
            // otherwise it toggles the viewer bars.
            .pointerInput(turn, shown.width, shown.height) {
                detectTapGestures(
                    onDoubleTap = { at ->
                        val target = if (scale > 1f) 1f else 2.5f
                        tapZoom.value?.cancel()
                        tapZoom.value = scope.launch {
                            animateZoom(target, { scale }, { scale = it }, this@pointerInput, at, onZoom, { off = it }, turn, shown)
                        }
                    },
                    onTap = { at ->
                        // Bounds of the fitted, scaled and panned picture on screen.
                        val p = fitted(turn, shown, size)
                        val (dw, dh) = p.width * scale to p.height * scale
                        val left = (size.width - dw) / 2f + off.x
                        val top = (size.height - dh) / 2f + off.y
                        val inside = at.x >= left && at.x <= left + dw && at.y >= top && at.y <= top + dh
                        val close = onOutsideClick.value
                        if (close != null && !inside) close() else bars?.toggle()
                    }
                )
            }
            // Raw pointer events for tap-driven zoom.
            .pointerInput(turn, shown.width, shown.height) {
                awaitPointerEventScope { awaitTapZoom(tapZoom, { scale }, onZoom, { off = it }, turn, shown) }
            }
            // Pinch and pan, handled once per gesture.
            .pointerInput(turn, shown.width, shown.height) {
                awaitEachGesture { awaitGesture({ scale }, tapZoom, onZoom, { scale = it }, { off = it }, turn, shown) }
            }
            .graphicsLayer {
                // Reading scale and offset inside the layer block means changing them redraws the
                // layer without recomposing.
                val s = scale
                scaleX = s
                scaleY = s
                translationX = off.x
                translationY = off.y
                // Rotate the content by the current turn.
                rotationZ = turn % 360f
            }
            .then(if (turn % 180 != 0) turnedFit(Modifier, shown.width, shown.height) else Modifier)
    )
}

private const val MAX_DOWNSAMPLED_SIDE = 4096
