package com.zenmerex.app.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The sizing context components ask "how much room do you have?" of: a width class from
 * [WindowWidth.of] plus a [low] flag (cramped heights). Provided via [LocalWindowClass].
 */
@Immutable
data class WindowClass(val width: WindowWidth, val low: Boolean = false) {
  /** Side panes: at least [WindowWidth.Expanded] and not [low]. */
  val panes: Boolean get() = width >= WindowWidth.Expanded && !low

  /** Bottom/side sheets surface as centered dialogs: at least [WindowWidth.Medium] and not [low]. */
  val sheetsAsDialogs: Boolean get() = width >= WindowWidth.Medium && !low

  companion object {
    /** Below this height the window counts as [low]. */
    val LOW_HEIGHT: Dp = 480.dp

    /**
     * Only heights strictly below 480dp count as low. For example, 900×470dp gives Expanded but
     * low, so both panes and sheetsAsDialogs are false.
     */
    fun of(width: Dp, height: Dp) = WindowClass(WindowWidth.of(width), low = height < LOW_HEIGHT)
  }
}
