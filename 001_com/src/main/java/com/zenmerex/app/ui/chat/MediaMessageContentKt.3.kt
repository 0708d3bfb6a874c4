package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Row for a single file attachment inside a media message.
@Composable
private fun FileAttachmentRow(
    attachment: BubbleAttachment,
    mine: Boolean,
    ink: Color,
    meta: @Composable () -> Unit,
    last: Boolean,
) {
  // Callers must pass only a BubbleAttachment.File; any other subtype throws ClassCastException
  // here.
  FileRow((attachment as BubbleAttachment.File).value, mine, ink, meta, last)
}

// First photo of the grid, full width at its own height; tap opens it, long press shows its actions.
@Composable
private fun PhotoGridWideFrame(m: Modifier, p: BubblePhotos) {
  // The open and actions lambdas are remembered keyed on p, so they are recreated only when p
  // changes.
  Box(
      m.fillMaxWidth().attachmentClicks(
          remember(p) { { p.onOpen(0) } },
          actions = remember(p) { { p.actions(0) } },
      )
  ) {
    // Only width is constrained, so the frame's height follows the drawn photo.
    p.draw(0, Modifier.fillMaxWidth())
  }
}

// First photo of the grid, full width with a fixed aspect ratio.
@Composable
private fun PhotoGridRatioFrame(m: Modifier, ratio: Float, p: BubblePhotos) {
  Box(
      m.fillMaxWidth().aspectRatio(ratio).attachmentClicks(
          remember(p) { { p.onOpen(0) } },
          actions = remember(p) { { p.actions(0) } },
      )
  ) {
    // Fills the box whose height aspectRatio fixes from its width.
    p.draw(0, Modifier.fillMaxSize())
  }
}
