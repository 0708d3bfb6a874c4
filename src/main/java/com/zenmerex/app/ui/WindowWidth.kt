package com.zenmerex.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Width classes the desktop app adapts to. Layout decisions key off the window's
 * [WindowClass] ([LocalWindowClass]) — not the screen. Edges mirror
 * Material 3 adaptive's width breakpoints (600/840/1200).
 */
enum class WindowWidth(val from: Dp) {
  Compact(0.dp), Medium(600.dp), Expanded(840.dp), Wide(1200.dp);

  companion object {
    /**
     * Relies on entries ascending by [from]; 839dp gives Medium and 840dp gives Expanded. A
     * negative width matches nothing and throws.
     */
    fun of(width: Dp) = entries.last { width >= it.from }
  }
}
