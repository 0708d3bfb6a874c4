package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A photo bubble of [count] cells, each drawn by [draw].
 */
class BubblePhotos(
  val count: Int,
  val width: Int?,
  val height: Int?,
  val onOpen: (Int) -> Unit,
  // The actions offered for a cell; none by default.
  val actions: (Int) -> List<MessageAction> = { emptyList() },
  // The cells size themselves.
  val ownHeight: Boolean = false,
  val draw: @Composable (index: Int, Modifier) -> Unit,
)
