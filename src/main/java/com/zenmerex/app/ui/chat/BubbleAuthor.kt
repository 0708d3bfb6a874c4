package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.Color

/**
 * Who a bubble is from, and the color it is shown in.
 */
data class BubbleAuthor(
  val name: String,
  val color: Color,
  // A short label shown with the name, or null for none.
  val label: String? = null,
)
