package com.zenmerex.app.ui.video

import java.io.File

/** A source of camera recordings. */
interface WebcamSource {
    /** Number of cameras; zero means there is none. */
    fun cameras(): Int

    /** Whether camera access was denied; false by default. */
    fun denied(): Boolean = false

    /**
     * Starts recording into [file], reporting through [events].
     *
     * @param maxMs the longest recording in milliseconds.
     */
    fun record(file: File, maxMs: Long, events: WebcamEvents): WebcamRecording
}
