package com.zenmerex.app.ui.video

import java.io.File

/**
 * Events of a camera recording.
 */
interface WebcamEvents {
    /** Reports the maximum and current zoom; ignored by default. */
    fun zoomable(max: Float, now: Float) {}
    /**
     * Unlike zoomable, progress and note have no default body, so every implementation must
     * override both.
     */
    fun progress(ms: Long)
    fun note(text: String)
    /** The recording is done; [file] may be null. */
    fun finished(file: File?, limit: Boolean)
    /** The recording failed. */
    fun failed(why: String)
}
