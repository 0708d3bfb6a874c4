package com.zenmerex.desktop.video

import com.zenmerex.desktop.lock.Com
import com.sun.jna.Pointer

// COM media sources and the reader built over them: closed only together.
class Opened(
    val reader: Pointer,
    val video: Int,
    val audio: Int,
    val geometry: Geometry,
    val fpsNum: Int,
    val fpsDen: Int,
    val rate: Int,
    val channels: Int,
    val note: String?,
    private val sources: List<Pointer>,
    val live: Boolean,
    val zoom: CameraZoom? = null,
    val camera: String = "",
) : AutoCloseable {
    private var closed = false

    // Stops the sources without releasing anything.
    @Synchronized fun shutdown() {
        // closed stays false, so a later close shuts the sources down again before releasing them.
        if (!closed) sources.forEach { Com.call(it, 12) } // Shutdown
    }

    @Synchronized
    override fun close() {
        // Repeat calls do nothing; zoom and reader go before the sources.
        if (closed) return
        closed = true
        zoom?.close()
        Com.release(reader)
        // The sources are shut down and released separately from the reader.
        sources.forEach { Com.call(it, 12); Com.release(it) }
    }
}
