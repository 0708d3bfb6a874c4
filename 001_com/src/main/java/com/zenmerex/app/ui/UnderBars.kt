package com.zenmerex.app.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput

/** Color of the panel under the bars, if one is provided. */
val LocalPanelColor = compositionLocalOf<Color?> { null }

/** Swallows every pointer event so touches never reach the content underneath. */
fun Modifier.takesTouches(): Modifier = pointerInput(Unit) {
    // Runs until the modifier leaves composition. The Unit key means recomposition never restarts
    // the handler.
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent()
        }
    }
}
