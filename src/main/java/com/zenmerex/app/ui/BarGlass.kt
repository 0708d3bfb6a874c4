package com.zenmerex.app.ui

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

import dev.chrisbanes.haze.HazeState

/** Стекло панелей: [state] — источник блюра, [base] — базовый цвет. */
@Stable
class BarGlass(val state: HazeState, val base: Color)
