package com.zenmerex.app.ui.files

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope

import com.zenmerex.app.ui.animateZoom

/**
 * Animates [scale] to [target], keeping the image point under [p] stationary.
 */
internal suspend fun PointerInputScope.animateZoomTo(
    target: Float,
    scale: MutableFloatState,
    p: Offset,
    onZoom: (Boolean) -> Unit,
    offset: MutableState<Offset>,
    turn: Int,
    b: ImageBitmap,
) = animateZoom(scale.floatValue, target) { zoom ->
    zoomTo(onZoom, offset, scale, turn, b, size, zoom, p)
}
