package com.zenmerex.desktop

/** Timing shared by the face's corner buttons. */
object FloatingFaceButtons {
    /**
     * All values are in milliseconds.
     */
    const val HIDE_DELAY_MS = 700L

    const val FACE_LINGER_MS = 10_000L

    const val TOUCH_SHOWN_MS = 4_000L
}
