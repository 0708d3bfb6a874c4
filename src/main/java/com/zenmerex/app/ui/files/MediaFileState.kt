package com.zenmerex.app.ui.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File

/**
 * A view's own copy of one media file read, with its loading/failed state.
 */
class MediaFileState internal constructor(initial: File?) {
    /** The file once read, otherwise null. */
    var file: File? by mutableStateOf(initial)

    /** A fetch is in flight. */
    var loading: Boolean by mutableStateOf(false)

    /** The read failed. */
    var failed: Boolean by mutableStateOf(false)

    /** How many fetches have been asked for; [fetch] bumps it. */
    internal var asked: Int by mutableStateOf(0)

    fun fetch() {
        // Counts a new ask only when nothing is read and none is in flight, so calls during a load
        // or after the file arrives change nothing.
        if (file == null && !loading) asked++
    }
}
