package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenmerex.app.ui.video.TranscribeAt

/** A round video bubble whose content is drawn by its owner. */
class BubbleRound(
  val draw: @Composable (Modifier, TranscribeAt) -> Unit,
)
