/*
 * Plays a video file on two daemon threads. The picture thread reads decoded frames and puts each
 * into the frame ring once the clock reaches its timestamp. If the file has sound, a second thread
 * reads PCM, stretches and scales it as needed, and writes it to a Java Sound line. UI calls
 * change volatile fields under one monitor, wake both threads with notifyAll, and signal seeks and
 * speed changes by bumping generation counters that each thread compares with its own copy. The
 * shared Clock follows the audio line's frame position while it can, and the system timer
 * otherwise.
 */
package com.zenmerex.desktop.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.player.PlaybackSpeed
import com.zenmerex.app.core.player.TimeStretch
import com.zenmerex.app.ui.video.VideoEngine
import com.zenmerex.app.ui.video.VideoState
import com.sun.jna.platform.win32.Ole32
import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Плеер на Media Foundation. Картинка и звук идут разными потоками;
 * время обоим задают часы [Clock], которые при наличии звука берут его
 * с позиции звуковой линии.
 */
internal class MfVideo(private val file: File) : VideoEngine {

    private val _state = MutableStateFlow(VideoState())
    override val state: StateFlow<VideoState> = _state
    /**
     * The picture thread fills this ring and clears it when it exits.
     */
    val frames = FrameRing()

    /**
     * Guards control changes and is the monitor both threads wait on in await, so every notifyAll
     * here ends those waits early.
     */
    private val lock = Object()
    @Volatile private var released = false
    @Volatile private var playing = false
    @Volatile private var looping = false
    @Volatile private var volume = 1f
    @Volatile private var seekMs = 0L
    /**
     * Each seek bumps this value; a thread holding a different copy reads seekMs and repositions
     * its reader.
     */
    @Volatile private var seekGen = 0
    @Volatile private var speed = 1f
    /**
     * Only the sound thread reads this value; on a change it reconfigures the stretcher.
     */
    @Volatile private var speedGen = 0
    private val clock = Clock()

    init {
        // The picture thread starts at construction and ends by itself once released is set.
        Thread({ runPictures() }, "mf-video").apply { isDaemon = true; start() }
    }

    override fun play(): Unit = synchronized(lock) {
        if (released) return
        // Play after the end restarts from zero; seek relies on the lock already being held here.
        if (_state.value.ended) seek(0)
        playing = true
        clock.resume()
        _state.update { it.copy(playing = true, ended = false) }
        lock.notifyAll()
    }

    override fun pause() = synchronized(lock) {
        playing = false
        clock.pause()
        _state.update { it.copy(playing = false) }
        lock.notifyAll()
    }

    override fun seekTo(ms: Long) = synchronized(lock) {
        val d = _state.value.durationMs
        // While the duration is still 0, only the lower bound applies, e.g. seekTo(-5) gives 0 and
        // seekTo(90000) passes unchanged.
        seek(ms.coerceIn(0L, if (d > 0) d else Long.MAX_VALUE))
    }

    /**
     * Must be called with lock held because it calls notifyAll. The clock is reset at once, so the
     * position reads the new time before either thread repositions.
     */
    private fun seek(ms: Long) {
        seekMs = ms
        seekGen++
        clock.reset(ms)
        _state.update { it.copy(positionMs = ms, ended = false) }
        lock.notifyAll()
    }

    override fun setVolume(volume: Float) {
        // The sound thread picks this up in scale on the next chunk it writes.
        this.volume = volume.coerceIn(0f, 1f)
        _state.update { it.copy(volume = this.volume) }
    }

    override fun setLooping(looping: Boolean) { this.looping = looping }

    override fun setSpeed(speed: Float) = synchronized(lock) {
        val v = PlaybackSpeed.clamp(speed)
        // Only a real change bumps speedGen, so repeating the same speed does not flush the line.
        if (v != this.speed) {
            this.speed = v
            clock.setSpeed(v)
            speedGen++
            lock.notifyAll()
        }
    }

    /**
     * Only flags and wakes the threads; each thread closes its own reader, line and ring in its
     * finally block.
     */
    override fun release() = synchronized(lock) {
        released = true
        playing = false
        lock.notifyAll()
    }

    private fun await(ms: Long): Boolean = synchronized(lock) {
        // Waits at least 1 ms, because wait(0) would have no limit; the return value tells callers
        // whether to keep running.
        if (!released) lock.wait(ms.coerceAtLeast(1))
        !released
    }

    // ─── картина ──────────────────────────────────────────────────
    private fun fail(why: String) {
        _state.update { it.copy(playing = false, buffering = false, error = why) }
        playing = false
    }

    private fun runPictures() {
        if (!Mf.ready) return fail(Mf.why ?: "На этом компьютере видео не открывается")
        // This flag decides whether finally calls CoUninitialize on this thread.
        val coWeStart = Mf.comInit()
        var reader: Reader? = null
        try {
            val r = Reader.video(file) ?: return fail(Mf.lastWhy ?: "Видео не открылось")
            reader = r
            _state.update { it.copy(durationMs = r.durationMs, width = r.shownWidth, height = r.shownHeight) }
            // Without an audio track the clock goes straight to the wall timer.
            if (r.hasAudio) Thread({ runSound() }, "mf-audio").apply { isDaemon = true; start() }
            else clock.wall = true

            // gen starts at -1 so the first pass always seeks. shownFirst stays false after each
            // seek until a frame is accepted, so a paused player still shows the new position.
            // punted counts late frames dropped in a row.
            var gen = -1
            var target = 0L
            var shownFirst = false
            var punted = 0

            while (!released) {
                if (gen != seekGen) {
                    gen = seekGen; target = seekMs
                    r.seek(target); shownFirst = false
                }
                // пауза, и картинку уже показали — просто ждём
                if (!playing && shownFirst) { await(500); continue }

                val f = r.read() ?: run {
                    // Looping jumps back to zero and continues reading.
                    if (looping && playing) { synchronized(lock) { seek(0) }; continue }
                    synchronized(lock) {
                        // A seek that arrived meanwhile cancels the ended state; otherwise the
                        // clock stops and position snaps to the duration.
                        if (gen != seekGen) return@synchronized
                        playing = false; clock.pause()
                        _state.update { it.copy(playing = false, positionMs = it.durationMs, ended = true) }
                    }
                    // Marking the frame as shown makes the loop idle in await until play or a
                    // seek.
                    shownFirst = true
                    continue
                }
                // keep is set only when the frame goes back to the reader, so finally must not
                // close it then.
                var keep = false
                try {
                    // кадры до точки промотки пропускаем
                    if (f.ms < target - 1) continue
                    // The first frame after a seek is put without waiting for the clock, even
                    // while paused.
                    if (shownFirst) {
                        // ждём, пока часы дойдут до кадра
                        while (!released && gen == seekGen && playing) {
                            val d = f.ms - clock.nowMs()
                            // Sleeps at most 50 ms per step so pause, seek or speed changes are
                            // noticed soon; within 2 ms counts as due. E.g. a frame at 1040 with
                            // the clock at 1000 waits 40 ms, then re-checks.
                            if (d > 2) await(d.coerceAtMost(50)) else break
                        }
                        // промотали или закрыли — старый кадр не нужен
                        if (gen != seekGen || released) continue
                        // пауза — возвращаем кадр читателю, покажем его после play
                        if (!playing) { keep = true; r.unread(f); continue }
                        // опоздавший кадр пропускаем, но не больше пяти подряд
                        if (clock.nowMs() - f.ms > 60 && punted < 5) {
                            // A frame more than 60 ms late is dropped, but after five drops in a
                            // row the next one is shown anyway so the picture keeps moving.
                            punted++; continue
                        }
                    }
                    punted = 0
                    // Position and ready change only when the ring accepts the frame.
                    if (frames.put(f, r.geometry, r.area, r.rotation)) {
                        _state.update { it.copy(ready = true, positionMs = f.ms.coerceAtLeast(0), buffering = false) }
                        shownFirst = true
                    }
                } finally {
                    if (!keep) f.close()
                }
            }
        } catch (t: Throwable) {
            AppLog.w("Video", "pictures: ${t.message}", t)
            // Any decode failure ends the thread with an error in state.
            fail("Видео не открылось")
        } finally {
            reader?.close()
            frames.clear()
            if (coWeStart) Ole32.INSTANCE.CoUninitialize()
        }
    }

    // ─── звук ─────────────────────────────────────────────────────
    private fun runSound() {
        val coWeStart = Mf.comInit()
        var reader: Reader? = null
        var line: SourceDataLine? = null
        try {
            // If sound cannot be opened, the clock goes to wall time so pictures still advance.
            reader = Reader.audio(file) ?: run { clock.toWall(); return }
            val r = reader
            val fmt = AudioFormat(r.rate.toFloat(), 16, r.channels, true, false)
            line = runCatching {
                AudioSystem.getSourceDataLine(fmt)
                    .also { it.open(fmt, r.rate * r.channels * 2 / 4) }   // ~250 мс на кольце
            }.getOrElse { clock.toWall(); return }
            clock.line(line, r.rate)
            AppLog.i("Video", "sound ${r.rate} Hz × ${r.channels} to ${line.format}")

            var gen = -1
            // Stream time of the next byte written to the line; gaps and overlaps in decoded
            // chunks are measured against it.
            var expectMs = 0L
            val frame = r.channels * 2      // байт на сэмпл, все каналы
            val stretch = TimeStretch(r.rate, r.channels)
            var stretchGen = -1
            var silence = 0L                // байты молчания в долгах — дырка во времени
            var hold: ByteArray? = null     // кусок, не влезший в кольцо с первого раза
            var held = 0
            val buf = ByteArray(4096)

            while (!released) {
                if (gen != seekGen) {
                    gen = seekGen; expectMs = seekMs
                    silence = 0; hold = null; held = 0
                    // stop and flush drop audio already queued for the old position; toLine then
                    // counts from the line's current frame.
                    line.stop(); line.flush()
                    stretch.reset()
                    r.seek(expectMs)
                    clock.toLine(expectMs)
                }
                if (stretchGen != speedGen) {
                    // The first pass only configures the stretcher; later changes restart from the
                    // clock's present time.
                    val first = stretchGen < 0
                    stretchGen = speedGen
                    stretch.speed = speed
                    stretch.reset()
                    // смена шага — то же что перемотка: всё что в кольце
                    // написано другим шагом, его поздно отдавать
                    if (!first) {
                        expectMs = clock.nowMs()
                        silence = 0; hold = null; held = 0
                        line.stop(); line.flush()
                        r.seek(expectMs)
                        clock.toLine(expectMs)
                    }
                }
                if (!playing) {
                    if (line.isRunning) line.stop()
                    await(500); continue
                }
                if (!line.isRunning) line.start()

                if (silence > 0) {
                    buf.fill(0)
                    // молчание пишем кусками не больше буфера, целыми кадрами
                    val n = (minOf(silence, buf.size.toLong()).toInt() / frame * frame).coerceAtLeast(frame)
                    silence -= line.write(buf, 0, n)
                    continue
                }
                val h = hold
                if (h != null) {
                    // The line may take only part of a chunk; held is the offset reached. Volume
                    // is applied to each copy, so a pending chunk follows volume changes.
                    val n = minOf(buf.size, h.size - held)
                    h.copyInto(buf, 0, held, held + n)
                    scale(buf, n, volume)
                    held += line.write(buf, 0, n)
                    if (held >= h.size) { hold = null; held = 0 }
                    continue
                }
                val a = r.read() ?: run {
                    // звуковой поток кончился — часы переводим на стену
                    clock.toWall()
                    await(500); continue
                }
                try {
                    // continue inside try still runs finally, so the chunk is closed.
                    var pcm = a.bytes() ?: continue
                    var ms = a.ms
                    // кусок начинается раньше ожидаемого — отрезаем уже сыгранное
                    if (ms < expectMs) {
                        // E.g. expectMs 1000, ms 990, 48000 Hz stereo: 10 ms is 480 frames, so
                        // 1920 bytes are cut.
                        val skip = ((expectMs - ms) * r.rate / 1000).toInt() * frame
                        if (skip >= pcm.size) continue
                        pcm = pcm.copyOfRange(skip, pcm.size)
                        ms = expectMs
                    }
                    // Gaps over 20 ms become silence, measured after stretching. E.g. 100 ms at
                    // 48000 Hz stereo and speed 2 is 2400 frames, or 9600 bytes. Smaller gaps are
                    // treated as continuous.
                    if (ms > expectMs + 20) silence = ((ms - expectMs) * r.rate / 1000 / stretch.speed).toLong() * frame
                    else ms = expectMs
                    // Advances in stream time, before stretching.
                    expectMs = maxOf(ms, a.ms) + pcm.size.toLong() / frame * 1000 / r.rate
                    pcm = stretched(stretch, pcm, r.channels)
                    hold = pcm.takeIf { it.isNotEmpty() }; held = 0
                } finally { a.close() }
            }
        } catch (t: Throwable) {
            AppLog.w("Video", "sound: ${t.message}", t)
        } finally {
            // звук кончился — часы переводим на стену, иначе картина встанет
            // на остановленной линии и больше не сдвинется
            clock.toWall()
            // runCatching keeps a failing line close from skipping the reader close.
            runCatching { line?.stop(); line?.close() }
            reader?.close()
            if (coWeStart) Ole32.INSTANCE.CoUninitialize()
        }
    }

    /** Меняет темп через TimeStretch. На 1× не трогает вообще. */
    private fun stretched(stretch: TimeStretch, pcm: ByteArray, channels: Int): ByteArray {
        if (stretch.speed == 1f) return pcm
        val n = pcm.size / 2
        // Decodes little-endian 16-bit samples; the frame count passed on is samples divided by
        // channels.
        val iv = ShortArray(n) { ((pcm[2 * it].toInt() and 0xff) or (pcm[2 * it + 1].toInt() shl 8)).toShort() }
        val out = stretch.process(iv, iv.size / channels)
        return ByteArray(out.size * 2) { i ->
            (if (i % 2 == 0) out[i / 2].toInt() else out[i / 2].toInt() shr 8).toByte()
        }
    }

    /** Громкость прямо в 16-битных сэмплах — без всяких контролов линии. */
    private fun scale(pcm: ByteArray, n: Int, k: Float) {
        // Near-full volume leaves the bytes unchanged.
        if (k >= 0.999f) return
        var i = 0
        while (i + 1 < n) {
            val v = ((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)).toShort()
            // Because k is at most 1, the scaled value still fits in 16 bits.
            val s = (v * k).toInt()
            pcm[i] = s.toByte(); pcm[i + 1] = (s shr 8).toByte()
            i += 2
        }
    }

    /**
     * Часы ролика. Когда есть звуковая карта — время берётся с неё:
     * она и так идёт с нужной скоростью. Иначе (в ролике нет звука,
     * или он кончился) — от стены.
     */
    private class Clock {

        @Volatile var wall = false
        private var speed = 1f
        /**
         * baseMs is the timeline position at the last reference point. startedAt and framesAtBase
         * are the matching timer and line readings.
         */
        private var baseMs = 0L
        private var startedAt = 0L
        private var running = false
        private var line: SourceDataLine? = null
        private var rate = 0
        private var framesAtBase = 0L

        private fun now() = System.nanoTime() / 1_000_000

        @Synchronized fun line(l: SourceDataLine, r: Int) { line = l; rate = r; framesAtBase = l.longFramePosition; wall = false }
        /**
         * Wall mode is left only if a line is bound.
         */
        @Synchronized fun toLine(ms: Long) { if (line != null) wall = false; baseMs = ms; startedAt = now(); framesAtBase = line?.longFramePosition ?: 0 }
        /**
         * Takes the current reading as the new base before switching, so time continues without a
         * jump; repeated calls do nothing.
         */
        @Synchronized fun toWall() { if (wall) return; baseMs = nowLocked(); startedAt = now(); wall = true }
        @Synchronized fun reset(ms: Long) { baseMs = ms; startedAt = now(); framesAtBase = line?.longFramePosition ?: 0 }
        @Synchronized fun pause() {
            if (!running) return
            // Stopping the line also stops its frame position, which freezes the clock.
            if (!wall) line?.stop()
            baseMs = nowLocked(); framesAtBase = line?.longFramePosition ?: 0; running = false
        }
        @Synchronized fun resume() {
            // Re-anchors only when the clock was actually stopped.
            if (!running) { startedAt = now(); framesAtBase = line?.longFramePosition ?: 0 }
            running = true
        }
        @Synchronized fun nowMs() = nowLocked()

        /** Смена шага на лету: отсчёт начинается заново от текущего времени. */
        @Synchronized fun setSpeed(x: Float) {
            baseMs = nowLocked(); startedAt = now(); framesAtBase = line?.longFramePosition ?: 0
            speed = x
        }
        private fun nowLocked(): Long {
            val l = line
            if (!wall && l != null && rate > 0) {
                // E.g. rate 48000, 24000 frames since base, speed 1.5: 500 ms × 1.5 adds 750 ms.
                return baseMs + ((l.longFramePosition - framesAtBase) * 1000.0 / rate * speed).toLong()
            }
            // On the wall timer a paused clock stays at baseMs.
            return if (running) baseMs + ((now() - startedAt) * speed).toLong() else baseMs
        }
    }
}
