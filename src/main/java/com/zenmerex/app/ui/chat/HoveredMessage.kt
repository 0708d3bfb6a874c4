package com.zenmerex.app.ui.chat

/**
 * Which chat message the pointer is over, and how to reply to it from the keyboard.
 */
object HoveredMessage {
  private var owner: Any? = null
  private var action: (() -> Unit)? = null

  fun enter(who: Any, onReply: () -> Unit) {
    owner = who
    action = onReply
  }

  /** Only the message still hovered may clear it. */
  fun exit(who: Any) {
    // An exit from an earlier message that arrives after another has entered leaves the newer one
    // in place.
    if (owner === who) {
      owner = null
      action = null
    }
  }

  /** Reply to the message under the pointer. False if the pointer is over nothing. */
  fun reply(): Boolean = action?.let { it() } != null
}
