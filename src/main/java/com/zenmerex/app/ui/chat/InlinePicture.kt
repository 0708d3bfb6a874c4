package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A picture as far as a message needs to know about it: a name, its dimensions when
 * known, and a draw that takes only a modifier.
 */
class InlinePicture(
  val name: String,
  val width: Int?,
  val height: Int?,
  val draw: @Composable (Modifier) -> Unit,
)
