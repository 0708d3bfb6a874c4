package com.zenmerex.app.ui.video

import com.zenmerex.app.core.player.MediaFocus
import com.zenmerex.app.ui.files.FileTarget
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the mini-player's video engine, at most one at a time: a new [toMini] closes the
 * previous mini.
 */
object VideoHost {

    class Mini(
        val key: String,
        val engine: VideoEngine,
        val target: FileTarget,
        val file: File,
        val lease: AutoCloseable?,
    )

    private val _mini = MutableStateFlow<Mini?>(null)
    val mini: StateFlow<Mini?> = _mini

    /**
     * This player's engine: the mini's engine and lease when the mini has the same [key],
     * else a fresh engine on [file] with no lease.
     */
    fun engineFor(key: String, file: File): Pair<VideoEngine, AutoCloseable?> {
        val current = _mini.value
        if (current != null && current.key == key) {
            // Clearing the mini first means a later closeMini or toMini cannot release the engine
            // the caller now owns.
            _mini.value = null
            // Hand the mini's engine and lease back to the caller without closing them.
            return current.engine to current.lease
        }
        return openVideoEngine(file) to null
    }

    fun toMini(m: Mini) {
        val previous = _mini.value
        // The new mini is published before the old one is closed. The identity check stops passing
        // the same Mini twice from releasing its own engine.
        _mini.value = m
        if (previous != null && previous !== m) close(previous)
    }

    /** Closes and clears the current mini, if any. */
    fun closeMini() {
        _mini.value?.let(::close)
        _mini.value = null
    }

    private fun close(mini: Mini) {
        mini.engine.release()
        MediaFocus.release(mini.engine)
        // A failing lease close is swallowed so it cannot stop the mini being cleared.
        runCatching { mini.lease?.close() }
    }
}
