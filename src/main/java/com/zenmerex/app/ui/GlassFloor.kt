package com.zenmerex.app.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.HazeState

/**
 * A scrim [color] and the haze backdrop [state], or null when there is none.
 */
@Immutable
data class GlassFloor(val color: Color, val state: HazeState?)
