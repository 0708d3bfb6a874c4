package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * State behind the profile photo button: a busy flag, an optional note,
 * and the current [PhotoChoice], which [open] starts.
 */
class ProfilePhoto(startNote: Pair<String, Boolean>?) {
    /**
     * Does nothing until a choice with an open action is set.
     */
    fun open() {
        choice?.open?.invoke()
    }
    var busy by mutableStateOf(false)
    var note by mutableStateOf(startNote)

    internal var choice: PhotoChoice? = null
}
