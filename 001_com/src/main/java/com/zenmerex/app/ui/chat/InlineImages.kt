package com.zenmerex.app.ui.chat

/**
 * Inline images for a rendered message: [find] looks a picture up by name.
 */
class InlineImages(
  val webAtOnce: Boolean,
  val find: (String) -> InlinePicture?,
)
