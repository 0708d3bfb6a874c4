package com.zenmerex.app.ui.chat

import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange

/** Remembers the last press a leaf took, so other pointer handlers can
 *  tell whether a change belongs to that same press. */
object MessagePresses {
    /**
     * This is shared by every leaf and keeps only the latest press.
     */
    private var id: PointerId? = null
    /**
     * Until took runs, id is null, so inside is false for every change.
     */
    private var at: Long = -1L

    /** Records [c] as the press that was taken. */
    fun took(c: PointerInputChange) { id = c.id; at = c.uptimeMillis }

    /** Is [c] the same pointer at the same moment as the recorded press? */
    fun inside(c: PointerInputChange) = c.id == id && c.uptimeMillis == at
}
