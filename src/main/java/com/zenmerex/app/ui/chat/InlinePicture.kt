package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.MediaThumb
import java.io.File

/**
 * A picture as far as a message needs to know about it: a name, its dimensions when
 * known, and a draw that takes only a modifier.
 */
class InlinePicture(
  val name: String,
  val width: Int?,
  val height: Int?,
  val content: @Composable (Modifier) -> Unit,
) {
  /** A message's picture file [target], drawn as its thumbnail; [open] shows it whole. */
  constructor(name: String, target: FileTarget, open: () -> Unit) : this(name, null, null, { mod ->
    MediaThumb(target = target, local = target.localPath?.let(::File), size = 0.dp, file = target, inText = mod, onClick = open)
  })
}
