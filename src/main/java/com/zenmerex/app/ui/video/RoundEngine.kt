package com.zenmerex.app.ui.video

import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.player.PlayerEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * [PlayerEngine] para un vídeo circular: crea un [VideoEngine] y delega en él.
 *
 * `open` construye el VideoEngine en MAIN y devuelve 0 (duración desconocida).
 *
 * Toda mutación sobre `video` se normaliza a MAIN. Se publica también en [RoundPlayback]
 * para que otras vistas dibujen su superficie.
 */
class RoundEngine : PlayerEngine {
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    @Volatile private var video: VideoEngine? = null
    /**
     * Touched only inside MAIN blocks. Keeps the last built engine so it can be released after
     * video has already been cleared.
     */
    private var made: VideoEngine? = null
    @Volatile private var speed: Float = 1f
    /** Ejecuta el bloque en MAIN. */
    private fun onMain(block: () -> Unit) { main.launch { block() } }

    override fun open(file: File, kind: PlayKind): Long {
        video = null // deja de exponer el motor anterior de inmediato
        onMain {
            // Releases the previous engine before building the next, so only one built engine is
            // held at a time.
            made?.let { drop(it) }
            val v = openVideoEngine(file).apply {
                setLooping(false)   // la barra de tiempo debe poder llegar al final
                setVolume(1f)
                // Read when this block runs, so a speed set after open() but before the block runs
                // still applies.
                setSpeed(this@RoundEngine.speed)
            }
            made = v
            video = v
            RoundPlayback.set(v)
        }
        return 0
    }

    override fun play() { onMain { video?.play() } }
    override fun pause() { onMain { video?.pause() } }
    override fun seekTo(ms: Long) { onMain { video?.seekTo(ms) } }
    override fun setSpeed(speed: Float) {
        // Stored so that an engine built by a later open() starts at this speed.
        this.speed = speed
        onMain { video?.setSpeed(speed) }
    }

    /**
     * Reads from the caller's thread through the volatile field. Returns 0 until the MAIN block of
     * open() publishes the engine.
     */
    override fun positionMs(): Long = video?.state?.value?.positionMs ?: 0L
    override fun durationMs(): Long = video?.state?.value?.durationMs ?: 0L
    /** Terminó o falló. */
    override fun ended(): Boolean {
        val state = video?.state?.value
        // With no engine or no state yet, reports false rather than ended.
        return state != null && (state.ended || state.error != null)
    }

    override fun release() {
        video = null // deja de exponer el motor de inmediato
        onMain {
            made?.let { drop(it) }
            made = null
        }
    }

    /** Libera el VideoEngine, quitándolo antes de [RoundPlayback] si es el publicado. */
    private fun drop(v: VideoEngine) {
        // Clears only if still published, so another engine set on RoundPlayback is left in place.
        if (RoundPlayback.video.value === v) {
            RoundPlayback.set(null)
        }
        v.release()
    }
}
