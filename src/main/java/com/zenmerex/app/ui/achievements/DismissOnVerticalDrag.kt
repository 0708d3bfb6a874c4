/*
 * Hides the achievement toast by nulling shown on a quick downward drag.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.zenmerex.app.core.achievements.Earned

/** Скрывает тост, если его потянули вниз. */
internal suspend fun PointerInputScope.dismissOnVerticalDrag(shown: MutableState<List<Earned>?>) {
    // Each event's delta is checked alone: a 5px step is ignored, a 9px one hides.
    detectVerticalDragGestures { _, dragAmount ->
        if (dragAmount > 8f) shown.value = null
    }
}
