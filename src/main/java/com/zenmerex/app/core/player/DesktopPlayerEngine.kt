/*
 * Plays an audio file by pulling 16-bit PCM from a decoder, passing it through a time-stretcher
 * and writing it to a JavaSound line, all on one daemon worker thread. Public calls enqueue
 * closures that the worker runs in FIFO order between feed passes; only open waits for its result,
 * through call. After each seek the engine counts frames read, frames written and frames the line
 * has played, and derives the heard position from them. The volatile fields are the ones read or
 * written from caller threads.
 */
package com.zenmerex.app.core.player

import com.zenmerex.app.core.AppLog
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/**
 * Reference [PlayerEngine] for JVM desktop (JavaSound + our [TimeStretch]).
 *
 * One worker thread pumps the decoder → time-stretch → line chain; the same
 * daemon loop reads commands from a blocking queue.
 */
class DesktopPlayerEngine(
    private val openDecoder: (File) -> AudioDecoder = AudioDecoder.Companion::open,
    private val openLine: (AudioFormat) -> SourceDataLine = { f -> AudioSystem.getSourceDataLine(f) },
) : PlayerEngine {

    // Commands run only on the worker, so the non-volatile state below needs no locking.
    private val commands = LinkedBlockingQueue<() -> Unit>()

    @Volatile
    private var alive = true

    // State below is touched only on the worker thread.
    private var decoder: AudioDecoder? = null
    private var line: SourceDataLine? = null
    private var stretch: TimeStretch? = null
    private var chunk = ShortArray(0)

    private var decoded = false
    private var readFrames = 0L   // decoder frames read since the seek origin
    private var baseMs = 0L       // timeline offset of this source (seek origin)
    private var written = 0L      // frames queued into the line
    private var lineBase = 0L     // playback frame count at the seek origin
    // lastAt and stalled matter only once decoding has finished, for the stall check in feed.
    private var lastAt = -1L
    private var stalled = 0

    @Volatile
    private var playing = false

    @Volatile
    private var ended = false

    @Volatile
    private var speed = 1.0f

    @Volatile
    private var position = 0L

    private val worker = Thread({ loop() }, "ZenmeRex player").apply {
        isDaemon = true
        start()
    }

    override fun open(file: File, kind: PlayKind): Long = call {
        closeAll()
        val d = openDecoder(file)
        try {
            val format = AudioFormat(d.rate.toFloat(), 16, d.channels, true, false)
            val l = openLine(format)
            // ~200 ms line buffer.
            l.open(format, d.rate / 5 * d.channels * 2)
            decoder = d
            line = l
            stretch = TimeStretch(d.rate, d.channels).also { it.speed = speed }
            // At 44100 Hz stereo this is 882 frames, or 1764 shorts; at 8000 Hz, 160 frames is
            // raised to 256.
            chunk = ShortArray((d.rate / 50).coerceAtLeast(256) * d.channels) // 20 ms
            readFrames = 0
            baseMs = 0
            written = 0
            lineBase = 0
            position = 0
            ended = false
            decoded = false
            playing = false
            d.durationMs
        } catch (t: Throwable) {
            // closeAll has already run, so a failed open leaves no source; the rethrow reaches the
            // caller through call.
            runCatching { d.close() }
            throw t
        }
    }

    override fun play() = post {
        // Play is ignored with no open source or after the end; a seek clears ended so playback
        // can resume.
        if (line != null && !ended) {
            playing = true
            line?.start()
        }
    }

    override fun pause() = post {
        playing = false
        line?.stop()
    }

    override fun seekTo(ms: Long) = post {
        val d = decoder ?: return@post
        val l = line ?: return@post
        // A failed decoder seek is only logged; the counters below still restart at ms.
        runCatching { d.seek(ms) }
            .onFailure { AppLog.w(TAG, "seek: ${it.message}") }
        l.flush()
        stretch?.reset()
        readFrames = 0
        baseMs = ms
        written = 0
        // Played frames are measured from the line's counter at this point, not from zero.
        lineBase = l.longFramePosition
        position = ms
        ended = false
        decoded = false
        if (playing) l.start()
    }

    override fun setSpeed(speed: Float) = post {
        val clamped = PlaybackSpeed.clamp(speed)
        val s = stretch
        // Returning to 1x from another speed clears the stretcher's buffered state.
        if (s != null && clamped == 1f && this.speed != 1f) s.reset()
        this.speed = clamped
        s?.speed = clamped
    }

    override fun positionMs(): Long = position

    override fun ended(): Boolean = ended

    override fun release() {
        post { closeAll() }
        // If the loop sees alive false before running the posted command, its own closeAll at exit
        // still frees the line and decoder.
        alive = false
        // The empty command makes a waiting poll return so the loop can re-check alive.
        commands.offer {} // wake the loop so it exits
    }

    private fun closeAll() {
        playing = false
        runCatching {
            line?.stop()
            line?.flush()
            line?.close()
        }
        runCatching { decoder?.close() }
        line = null
        decoder = null
        stretch = null
    }

    private fun post(block: () -> Unit) {
        commands.offer(block)
    }

    /** Run [block] on the worker and hand back its result (used by [open]). */
    private fun <T> call(block: () -> T): T {
        val f = CompletableFuture<T>()
        commands.offer { runCatching { block() }.onSuccess(f::complete).onFailure(f::completeExceptionally) }
        return try {
            f.get(30, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    private fun loop() {
        while (alive) {
            val busy = playing && line != null
            // While playing, poll does not wait so feeding continues; when idle it blocks up to
            // 200 ms.
            val cmd = if (busy) commands.poll() else commands.poll(200, TimeUnit.MILLISECONDS)
            if (cmd != null) {
                runCatching(cmd).onFailure { AppLog.w(TAG, "command: ${it.message}") }
                // Pending commands are all drained before the next feed pass.
                continue
            }
            // Any failure while feeding ends playback rather than retrying.
            if (busy) runCatching { feed() }.onFailure {
                AppLog.w(TAG, "play: ${it.message}")
                playing = false
                ended = true
            }
        }
        closeAll()
    }

    private fun feed() {
        val l = line ?: return
        val d = decoder ?: return
        val s = stretch ?: return
        val frameBytes = d.channels * 2

        updatePosition(l, d)

        if (decoded) {
            val at = l.longFramePosition
            if (at == lastAt) stalled++ else {
                stalled = 0
                lastAt = at
            }
            val played = at - lineBase
            // Done once the line has played what was written (within 16 frames),
            // or once its frame counter has stood still for more than 50 polls
            // (~1 s at 20 ms each).
            if (played >= written - 16 || stalled > 50) {
                playing = false
                ended = true
                l.stop()
            } else {
                Thread.sleep(20)
            }
            return
        }

        // Both sides are in bytes; the check waits for room for one full input chunk.
        if (l.available() < chunk.size * 2) {
            Thread.sleep(5) // buffer full: idle until the line drains
            return
        }

        val n = d.read(chunk)
        // A negative count means end of stream; the stall tracking restarts for the drain phase.
        if (n < 0) {
            decoded = true
            stalled = 0
            lastAt = -1
            return
        }
        val frames = n / d.channels
        readFrames += frames
        val out = s.process(chunk, frames)
        // The stretcher may hold input back and return nothing yet.
        if (out.isEmpty()) return

        val bytes = ByteArray(out.size * 2)
        // Each sample is split low byte first, matching the little-endian format opened in open.
        for (i in out.indices) {
            bytes[2 * i] = out[i].toByte()
            bytes[2 * i + 1] = (out[i].toInt() shr 8).toByte()
        }
        var off = 0
        // write may accept fewer bytes than asked, so it is repeated until the buffer is sent.
        while (off < bytes.size && playing) off += l.write(bytes, off, bytes.size - off)
        written += bytes.size / frameBytes
    }

    private fun updatePosition(l: SourceDataLine, d: AudioDecoder) {
        // Example: written 8820, line played 4410 since lineBase → queued 4410; at speed 2 that is
        // 8820 source frames; with readFrames 44100 at 44100 Hz, input is 35280, i.e. baseMs +
        // 800.
        val queued = (written - (l.longFramePosition - lineBase)).coerceAtLeast(0L)
        val input = readFrames - (queued * speed).toLong() // heard, in source time
        position = baseMs + input.coerceAtLeast(0L) * 1000 / d.rate
    }

    private companion object {
        const val TAG = "Player"
    }
}
