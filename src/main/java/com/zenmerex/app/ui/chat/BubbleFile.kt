package com.zenmerex.app.ui.chat

/**
 * A file card for the bubble.
 */
class BubbleFile(
  val name: String,
  val size: Long,
  // The file is still being handled.
  val busy: Boolean = false,
  // The card points at a saved file rather than a transfer.
  val saved: Boolean = false,
  val onSave: (() -> Unit)? = null,
  val onReveal: (() -> Unit)? = null,
  val onOpen: () -> Unit = {},
  val actions: List<MessageAction> = emptyList(),
  // An extra line of detail, if any.
  val detail: String? = null,
  // The file is missing.
  val missing: Boolean = false,
)
