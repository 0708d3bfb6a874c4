package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Immutable

/**
 * How a bubble sits among the bubbles around it.
 */
@Immutable
data class BubbleGroup(
  val top: Boolean = false,
  val bottom: Boolean = false,
)
