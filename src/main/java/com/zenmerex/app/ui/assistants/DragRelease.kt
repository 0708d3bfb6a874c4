package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableFloatState

/** Release drag: close if dragged far enough, else snap back. */
private suspend fun onDragRelease(onClose: () -> Unit, offsetY: MutableFloatState) {
    // Strictly above 120 closes; the offset is reset to zero either way.
    if (offsetY.floatValue > 120f) onClose()
    offsetY.floatValue = 0f
}
