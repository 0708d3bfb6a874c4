package com.zenmerex.desktop

import java.awt.Rectangle

/**
 * A window on the desk, as seen by the code that places and fades it.
 */
interface CornerWindow {
  /** Screen bounds. */
  var bounds: Rectangle
  /** Shows the window. */
  fun show()
  /** Sets the whole window's opacity. */
  fun opacity(alpha: Float)
  fun close()
}
