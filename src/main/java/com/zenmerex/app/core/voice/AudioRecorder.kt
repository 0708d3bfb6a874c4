package com.zenmerex.app.core.voice

import java.io.File

/**
 * Speech into a file, one implementation per platform.
 */
interface AudioRecorder {
    /** The file the current recording writes, or null while silent. */
    val file: File?

    /** ms since the current recording started. */
    val elapsedMs: Long

    /** true between start() and stop(). */
    val isRecording: Boolean

    /** Begin a recording; returns the file it writes. */
    fun start(): File

    /** The current voice level. */
    fun level(): Float

    /** Why the capture failed, or null while the capture is sound. */
    val failure: String? get() = null

    /** End it; the file is the recording, or null when there was none. */
    fun stop(): File?

    /** Discard whatever this recorder still holds. */
    fun stopQuietly()
}
