/*
 * Builds a pointer-input handler that calls onClose for every tap detected on the overlay.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** A tap closes the overlay. */
fun endOverlayCloseTap(onClose: () -> Unit): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onTap = { onClose() })
}
