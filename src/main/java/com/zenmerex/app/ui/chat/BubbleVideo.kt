package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A video row's content: the video's size when known, the tap action, the row's actions,
 * and the composable that draws the frame.
 */
class BubbleVideo(
  val width: Int?,
  val height: Int?,
  val onOpen: () -> Unit,
  val actions: List<MessageAction> = emptyList(),
  val draw: @Composable (Modifier) -> Unit,
)
