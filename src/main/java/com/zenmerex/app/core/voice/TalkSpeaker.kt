/*
 * Plays 16-bit mono PCM through a speaker line. play() appends chunks to a queue under lock and
 * blocks while more than MAX_QUEUE_MS is queued. A daemon thread started by open() cuts the queue
 * into 10 ms frames, pads them with silence, applies gain, hands each frame to echo and writes it
 * to the line. segments record which line frames came from the queue, so drain() and
 * playedFrames() ignore padding. stop() and rate changes are acted on by the feeder, and
 * generation, bumped by open() and close(), makes a stale feeder exit.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread

/**
 * Проигрывает поток кусков PCM: [play] кладёт их в очередь, отдельный поток пишет
 * их кадрами в линию динамиков.
 */
class TalkSpeaker(
    /** Открывает линию на заданном микшере или системную, если микшер не задан. */
    private val lineFor: (Mixer.Info?, AudioFormat) -> SourceDataLine =
        { mixer, format ->
            if (mixer != null) AudioSystem.getSourceDataLine(format, mixer)
            else AudioSystem.getSourceDataLine(format)
        },
) : AudioPlayer {

    // Guards all mutable state below and is the monitor through which play, drain and the feeder
    // wait for and notify each other.
    private val lock = Object()
    private val queue = ArrayDeque<ShortArray>()
    // Samples still to be taken from the queue, excluding the headTaken part of the first chunk.
    private var queuedSamples = 0
    /** Сколько сэмплов первого куска очереди уже взято. */
    private var headTaken = 0
    // Rate of the latest play(); it persists across close and open, and the feeder reopens the
    // line whenever it differs from lineRate.
    private var rate = START_RATE
    /**
     * [старт, длина] записанных на линию отрезков звука из очереди, в кадрах линии,
     * по порядку.
     */
    private val segments = ArrayDeque<LongArray>()
    /** Проигранное из отрезков, что уже кончились. */
    private var playedBefore = 0L
    // Set by stop(); the feeder then stops, flushes and restarts the line on its next pass and
    // rebases written.
    private var flush = false

    @Volatile private var line: SourceDataLine? = null
    /** Сколько кадров уже легло на линию, — по этому и разнице с позицией мерим буфер. */
    private var written = 0L
    private var lineRate = 0
    private var thread: Thread? = null

    @Volatile private var running = false
    /** Сменяется каждым открытием и закрытием — старый поток узнаёт, что линия не его. */
    @Volatile private var generation = 0

    @Volatile
    var device: String? = null
        private set

    @Volatile private var level = 1f
    private var echo: TalkEcho? = null
    private var lost: (String) -> Unit = {}

    fun open(
        name: String?,
        echo: TalkEcho?,
        lost: (String) -> Unit,
    ) {
        // Releases any previous line and feeder and bumps generation before the new line exists.
        close()
        val mixer = DesktopAudioDevices.mixer(name, false)
        // Opened outside the lock; if it throws, nothing below runs and the speaker stays closed.
        val line = openLine(mixer, rate)
        // The returned generation lets the new feeder detect that a later open or close has
        // replaced it.
        val gen = synchronized(lock) {
            this.echo = echo
            this.lost = lost
            device = mixer?.name
            this.line = line
            lineRate = rate
            written = 0
            running = true
            generation = generation + 1
            generation
        }
        thread = thread(name = "talk-speaker", isDaemon = true) { feed(mixer, gen) }
    }

    private fun openLine(mixer: Mixer.Info?, rate: Int): SourceDataLine {
        // Signed little-endian samples, matching the byte packing in feed.
        val format = AudioFormat(rate.toFloat(), 16, 1, true, false)
        val line = try {
            lineFor(mixer, format)
        } catch (e: Exception) {
            throw TalkSoundException(
                if (mixer != null) {
                    "Динамики «${mixer.name}» не открылись — они заняты или отключены"
                } else {
                    "Динамики не открылись — они заняты или их нет"
                },
            ).apply { initCause(e) }
        }
        // Buffer in bytes, about 100 ms: 24000 / 1000 * 100 * 2 = 4800 bytes = 2400 frames;
        // integer division makes 22050 Hz give 4400.
        line.open(format, rate / 1000 * BUFFER_MS * 2)
        line.start()
        return line
    }

    /**
     * Поток записи: берёт из очереди кадры по 10 мс, недостающее добивает тишиной
     * и пишет в линию.
     */
    private fun feed(mixer: Mixer.Info?, gen: Int) {
        var bytes = ByteArray(0)
        while (true) {
            val frame: ShortArray
            val line: SourceDataLine
            val frameRate: Int
            synchronized(lock) {
                // Exits when closed or when a newer open owns the state.
                if (!running || generation != gen) return
                var current = this.line ?: return
                if (rate != lineRate) {
                    // Частота сменилась — переоткрываем линию под новую.
                    runCatching {
                        current.stop()
                        current.close()
                    }
                    current = try {
                        openLine(mixer, rate)
                    } catch (e: Exception) {
                        AppLog.w("Talk", "speakers at $rate Hz", e)
                        running = false
                        lost(
                            e.message
                                ?: "Динамики не открылись",
                        )
                        return
                    }
                    this.line = current
                    lineRate = rate
                    // The new line counts positions from zero again.
                    written = 0
                    // Позиции прежней линии к новой не относятся.
                    segments.clear()
                }
                if (flush) {
                    flush = false
                    runCatching {
                        current.stop()
                        current.flush()
                        current.start()
                    }
                    // После сброса отсчёт записанного идёт от текущей позиции линии.
                    written = current.longFramePosition
                }
                frameRate = lineRate
                // 10 ms frame: 24000 / 100 = 240 samples.
                frame = ShortArray(frameRate / 100)
                var filled = 0
                while (filled < frame.size && queue.isNotEmpty()) {
                    val head = queue.first()
                    val take = minOf(frame.size - filled, head.size - headTaken)
                    head.copyInto(frame, filled, headTaken, headTaken + take)
                    filled += take
                    headTaken += take
                    queuedSamples -= take
                    if (headTaken == head.size) {
                        queue.removeFirst()
                        headTaken = 0
                    }
                }
                // В отрезки идут только сэмплы из очереди; дописанная тишина не считается.
                if (filled > 0) {
                    val last = segments.lastOrNull()
                    // A contiguous write extends the last segment, so [0, 240] becomes [0, 480];
                    // after padded silence a new segment starts.
                    if (last != null && last[0] + last[1] == written) {
                        last[1] += filled
                    } else {
                        segments.addLast(longArrayOf(written, filled.toLong()))
                    }
                }
                // Counts the whole frame, silence included, because the line plays all of it.
                written += frame.size
                // Wakes play and drain, which wait for the queue to shrink.
                lock.notifyAll()
                line = current
            }
            // Gain, echo and writing happen outside the lock, so a blocking write does not hold up
            // play.
            val loud = level
            if (loud < 1f) for (i in frame.indices) frame[i] = (frame[i] * loud).toInt().toShort()
            // Эхоподавителю кадр отдаём до записи в линию.
            echo?.render(frame, frameRate)
            if (bytes.size != frame.size * 2) bytes = ByteArray(frame.size * 2)
            for (i in frame.indices) {
                val s = frame[i].toInt()
                bytes[i * 2] = s.toByte()
                bytes[i * 2 + 1] = (s shr 8).toByte()
            }
            val wrote = try {
                line.write(bytes, 0, bytes.size)
            } catch (e: Exception) {
                -1
            }
            // A close during the blocking write ends the thread without reporting a loss.
            if (!running || generation != gen) return
            // A short write, or -1 from an exception, is treated as losing the device.
            if (wrote < bytes.size) {
                AppLog.w("Talk", "the speakers «${device ?: "системные"}» stopped taking sound")
                synchronized(lock) {
                    if (generation != gen) return
                    running = false
                }
                lost(
                    "Динамики компьютера перестали отвечать — проверьте, что они " +
                        "подключены, и начните разговор снова",
                )
                return
            }

            // Frames written but not yet played; 2400 ahead at 24000 Hz gives 100 ms.
            val ahead = (written - line.longFramePosition).coerceAtLeast(0)
            TalkSpeakerLatency.ms = (ahead * 1000 / frameRate).toInt()
        }
    }

    /** Громкость от 0 до 1. */
    override fun gain(level: Float) {
        this.level = level.coerceIn(0f, 1f)
    }

    /** Блокируется, пока очередь выше [MAX_QUEUE_MS]. */
    override fun play(pcm: ShortArray, rate: Int) {
        // Empty chunks return before the running check.
        if (pcm.isEmpty()) return
        synchronized(lock) {
            // Throws IllegalStateException once closed or after the device was lost.
            check(running) { "разговор закончился" }
            if (rate != this.rate) {
                // Куски прежней частоты выбрасываем.
                this.rate = rate
                queue.clear()
                queuedSamples = 0
                headTaken = 0
            }
            queue.addLast(pcm)
            queuedSamples += pcm.size
            // At 24000 Hz the limit is 7200 samples; the chunk is already queued, and each wait
            // releases the lock for up to 50 ms until the feeder drains it or running turns false.
            while (running && queuedSamples > rate * MAX_QUEUE_MS / 1000) {
                lock.wait(50)
            }
        }
    }

    /** Ждёт, пока очередь и линия не доиграют. */
    override fun drain() = synchronized(lock) {
        // Returns once no queued samples remain and the line cursor has passed every segment, or
        // at once when not running.
        while (running && (queuedSamples > 0 || unplayed() > 0)) lock.wait(20)
    }

    /** Кадры, что уже легли на линию, но курсор до них ещё не добрался. */
    private fun unplayed(): Long {
        val position = line?.longFramePosition ?: return 0
        var total = 0L
        for (segment in segments) {
            // Counts the part of each segment beyond the cursor: segment [1000, 240] at position
            // 1100 leaves 140.
            total += (segment[0] + segment[1] - position).coerceIn(0, segment[1])
        }
        return total
    }

    // The queue and the played count restart from zero, and the line is flushed later by the
    // feeder.
    override fun stop() = synchronized(lock) {
        // Линию не трогаем: её сбрасывает поток записи по флагу flush.
        queue.clear()
        queuedSamples = 0
        headTaken = 0
        segments.clear()
        playedBefore = 0
        flush = true
        lock.notifyAll()
    }

    override fun playedFrames(): Long? = synchronized(lock) {
        val position = line?.longFramePosition ?: return@synchronized playedBefore
        // Folds fully played segments into playedBefore so the list stays short.
        while (segments.isNotEmpty() && position >= segments.first()[0] + segments.first()[1]) {
            playedBefore += segments.removeFirst()[1]
        }
        var total = playedBefore
        for (segment in segments) {
            // Adds the played part of each remaining segment, so the total counts only queued
            // audio, never padding.
            total += (position - segment[0]).coerceIn(0, segment[1])
        }
        total
    }

    fun close() {
        val current = synchronized(lock) {
            running = false
            // The bump makes the current feeder exit even if a later open sets running again.
            generation = generation + 1
            queue.clear()
            queuedSamples = 0
            headTaken = 0
            segments.clear()
            playedBefore = 0
            lock.notifyAll()
            // Nulls the line so the feeder finds no line and returns.
            line.also { line = null }
        }
        if (current != null) runCatching {
            current.stop()
            current.flush()
            current.close()
        }
        // Waits at most 500 ms, since the feeder may still be inside a blocking write.
        thread?.join(500)
        thread = null
        TalkSpeakerLatency.ms = 0
    }

    companion object {
        const val START_RATE = 24_000
        const val BUFFER_MS = 100
        /** Сверх этого [play] ждёт, пока очередь не убудет. */
        const val MAX_QUEUE_MS = 300
    }
}
