package com.zenmerex.app.ui.games

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Consumes taps without acting on them. */
val EndOverlayTapNoOp: PointerInputEventHandler = PointerInputEventHandler {
    // The empty handler still consumes taps, so they never reach content underneath.
    detectTapGestures(onTap = {})
}
