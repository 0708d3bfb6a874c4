package com.zenmerex.app.ui.video

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Bus del vídeo redondo activo.
 *
 * - [video]: el motor de vídeo publicado.
 * - [bubbles]: cuántas vistas lo están mostrando. Lo sube/baja [shown].
 */
object RoundPlayback {
    private val _video = MutableStateFlow<VideoEngine?>(null)
    val video: StateFlow<VideoEngine?> = _video

    private val _bubbles = MutableStateFlow(0)
    val bubbles: StateFlow<Int> = _bubbles

    /** Una vista empieza (+1) o deja de mostrar (-1) el vídeo; nunca baja de 0. */
    internal fun shown(on: Boolean) {
        // An extra false clamps at 0. For example, 1 → 0 → 0, and a later true counts from 0
        // again.
        _bubbles.update { (it + if (on) 1 else -1).coerceAtLeast(0) }
    }

    /** Fija el video publicado (o lo quita con null). */
    internal fun set(engine: VideoEngine?) {
        // Replaces without releasing the previous engine. RoundEngine releases its own.
        _video.value = engine
    }
}
