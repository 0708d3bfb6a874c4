package com.zenmerex.desktop.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.ui.video.WebcamEvents
import com.zenmerex.app.ui.video.WebcamRecording
import com.zenmerex.desktop.lock.Com
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile

/** Records a round video message through Media Foundation on a thread of its
 *  own: the camera is read, squared and written by [MfRoundWriter], and the
 *  picture is shown through [frames] on the way. */
class MfRoundRecording(
    private val file: File,
    private val maxMs: Long,
    private val events: WebcamEvents,
    /** Shared between recordings so that only one holds the camera at a
     *  time; taken before recording and released after it. */
    private val queue: Semaphore? = null,
    /** Opens a camera with or without the microphone; the last argument is
     *  the sound format the writer already has, once there is a writer. */
    private val open: (sound: Boolean, camera: Int, takes: Pair<Int, Int>?) -> Opened,
) : WebcamRecording {

    override val frames = FrameRing()

    /** What the caller wants of the running recording. Set from other
     *  threads by [stop] and [cancel]. */
    private enum class Want { Record, Finish, Drop }

    @Volatile private var want = Want.Record

    /** The running source — [watch] and [watchStall] shut it down when a
     *  native read will not return. */
    @Volatile private var opened: Opened? = null

    /** The camera asked for; [turn] steps it on. */
    @Volatile private var camera = 0

    /** The session's zoom for each camera. */
    private val zooms = CameraZooms()

    /** Pictures written. */
    @Volatile private var pictures = 0

    /** [System.nanoTime] of the last picture written, or of the camera's
     *  opening. */
    @Volatile private var lastPicture = 0L

    /** Waiting for the first picture, which is given longer than the next
     *  ones. */
    @Volatile private var waiting = true

    /** Set when [watchStall] shut a stuck camera down. */
    @Volatile private var stalled = false

    /** Released when the recording thread is done. */
    private val ended = CountDownLatch(1)

    override fun stop() {
        // Only Record moves to Finish, so a stop after cancel does not undo the Drop.
        if (want == Want.Record) want = Want.Finish
        watch(3_000L)
    }

    override fun cancel() {
        want = Want.Drop
        watch(3_000L)
    }

    override fun turn() {
        camera++
    }

    override fun zoomTo(factor: Float) {
        zoom = factor
    }

    /** The zoom asked for; the recording thread applies it. */
    @Volatile private var zoom = 1f

    /** Waits for the recording thread to finish. */
    fun await(ms: Long): Boolean = ended.await(ms, TimeUnit.MILLISECONDS)

    /** Shuts the camera down from another thread if the recording has not
     *  ended within [ms]: a native read cannot be interrupted. */
    private fun watch(ms: Long) {
        // Taken now, but if nothing is open yet, whatever is opened by the time the wait runs out
        // gets shut down.
        val o = opened
        Thread({
            if (!ended.await(ms, TimeUnit.MILLISECONDS)) {
                // Shutdown is a COM call, so this thread joins COM. It uninitializes only if
                // comInit said it did initialize.
                val com = Mf.comInit()
                try { (o ?: opened)?.shutdown() } catch (t: Throwable) {
                    AppLog.w("Webcam", "shutdown: ${t.message}")
                } finally { if (com) Ole32.INSTANCE.CoUninitialize() }
            }
        }, "mf-webcam-watch").apply { isDaemon = true }.start()
    }

    /** Shuts the camera down when no picture has come for too long. */
    private fun watchStall(o: Opened) {
        Thread({
            val com = Mf.comInit()
            try {
                // Ends once a later source replaces o, so this watcher never shuts down the camera
                // opened after a turn or a retry.
                while (!ended.await(500, TimeUnit.MILLISECONDS) && opened === o) {
                    // Not timed while stopping; watch covers that.
                    if (want != Want.Record) continue
                    val quiet = (System.nanoTime() - lastPicture) / 1_000_000
                    // The first picture gets 10 s, and later ones 4 s.
                    if (quiet > if (waiting) FIRST_PICTURE_MS else STALL_MS) {
                        AppLog.w("Webcam", "no picture for $quiet ms after $pictures: the camera is stuck")
                        stalled = true
                        o.shutdown()
                        return@Thread
                    }
                }
            } catch (t: Throwable) { AppLog.w("Webcam", "watch: ${t.message}") } finally {
                if (com) Ole32.INSTANCE.CoUninitialize()
            }
        }, "mf-webcam-stall").apply { isDaemon = true }.start()
    }

    private fun run() {
        val com = Mf.comInit()
        try {
            // The semaphore is released only when it was taken.
            if (!takeCamera()) return
            try {
                record()
            } finally {
                queue?.release()
            }
        } catch (t: Throwable) {
            AppLog.w("Webcam", "recording: ${t.message}", t)
            file.delete()
            events.failed("Видеосообщение не записалось")
        } finally {
            if (com) Ole32.INSTANCE.CoUninitialize()
            // Counted down on every path, so await and the watchers always see the end.
            ended.countDown()
        }
    }

    /** Waits for the previous recording to let go of the camera. Polling
     *  rather than an untimed acquire, so that [stop] and [cancel] still take
     *  effect meanwhile. */
    private fun takeCamera(): Boolean {
        val q = queue ?: return true
        // 20 s in nanoseconds.
        val patience = System.nanoTime() + 20_000_000_000L
        while (!q.tryAcquire(200, TimeUnit.MILLISECONDS)) {
            // Nothing was recorded yet: a cancel ends quietly, while a stop is reported as a
            // failure.
            if (want == Want.Drop) { events.finished(null, false); return false }
            if (want == Want.Finish) { events.failed("Видеосообщение не записалось"); return false }
            if (System.nanoTime() > patience) {
                AppLog.w("Webcam", "the recording before keeps the camera")
                events.failed("Камера ещё занята прошлой записью — попробуйте через несколько секунд")
                return false
            }
        }
        return true
    }

    private sealed interface End {
        data class Written(val limit: Boolean, val lost: Boolean) : End
        data object Dropped : End
        /** The camera stopped before any picture with the microphone on; it
         *  is opened again without the microphone. */
        data object Retry : End
        /** Another camera was asked for. */
        data object Turn : End
        /** The other camera did not deliver; the previous one is taken back. */
        data object TurnFailed : End
        data class Failed(val why: String) : End
    }

    private fun record() {
        var withMic = true
        var filming = camera
        /** The camera filmed before a turn, to go back to if the other one
         *  does not open. */
        var held: Int? = null
        var w: MfRoundWriter? = null
        var end: End = End.Failed("Видеосообщение не записалось")
        try {
            while (true) {
                if (want == Want.Drop) { end = End.Dropped; break }
                val o = try {
                    open(withMic, filming, w?.sound)
                } catch (e: CameraError) {
                    when {
                        // The microphone is dropped only before the writer exists, since its sound
                        // format is fixed once made.
                        withMic && e.mic && w == null -> { withMic = false; continue }
                        held != null -> {
                            AppLog.w("Webcam", "camera ${filming + 1}: ${e.why}")
                            events.note("Другая камера не включилась — снимает прежняя")
                            // camera is reset too, or read would ask for the failed camera again.
                            filming = held; camera = held; held = null; continue
                        }
                        // What was already written is kept.
                        w != null -> { end = End.Written(false, true); break }
                        else -> { end = End.Failed(e.why); break }
                    }
                }
                opened = o
                waiting = true
                lastPicture = System.nanoTime()
                stalled = false
                val z = zooms.opened(o.camera, o.zoom != null)
                zoom = z
                o.zoom?.set(z)
                events.zoomable(o.zoom?.maxFactor ?: 1f, z)
                watchStall(o)
                end = try {
                    if (w == null) {
                        val s = o.note ?: "Микрофон не включился — видео записывается без звука".takeIf { !withMic }
                        s?.let(events::note)
                        // Made once, from the first source opened. Later sources are asked for
                        // w.sound so they match it.
                        w = MfRoundWriter.open(file, 480, o.fpsNum, o.fpsDen, o.rate, o.channels)
                        if (w != null && o.audio >= 0 && !w.hasSound)
                            events.note("Микрофон не включился — видео записывается без звука")
                    } else if (w.hasSound && (o.audio < 0 || !w.takes(o.rate, o.channels))) {
                        events.note("Микрофон не включился — видео записывается без звука")
                    }
                    w?.let { read(o, it, withMic, filming, held != null) }
                        ?: End.Failed(Mf.lastWhy ?: "Видеосообщение не записалось")
                } finally {
                    // Cleared before close, so a watcher does not shut down a closed source.
                    opened = null
                    o.close()
                }
                when (end) {
                    /** The file is thrown away and the recording started
                     *  again without the microphone. */
                    End.Retry -> { withMic = false; w?.close(); w = null; file.delete(); continue }
                    // The current camera is kept to return to if the new one gives no picture.
                    End.Turn -> { held = filming; filming = camera; continue }
                    End.TurnFailed -> {
                        events.note("Другая камера не включилась — снимает прежняя")
                        filming = held ?: filming
                        camera = filming
                        held = null
                        continue
                    }
                    else -> {}
                }
                held = null
                break
            }
        } catch (t: Throwable) {
            AppLog.w("Webcam", "recording: ${t.message}", t)
            end = End.Failed("Видеосообщение не записалось")
        }
        // Kept only when something was written, at least one picture exists, and finish succeeds.
        // A throw from finish counts as not kept.
        val kept = (end as? End.Written)?.let { pictures > 0 && runCatching { w!!.finish(lastAt) }.getOrDefault(false) } ?: false
        w?.close()
        if (!kept) file.delete()
        when {
            end is End.Dropped -> events.finished(null, false)
            end is End.Failed -> events.failed(end.why)
            end is End.Written && kept -> {
                // lastAt / 10_000 turns 100 ns into ms.
                AppLog.i("Webcam", "written: $pictures pictures, ${lastAt / 10_000} ms, ${file.length()} bytes${if (end.limit) ", the limit" else ""}${if (end.lost) ", the camera lost" else ""}")
                if (end.lost) events.note("Камера перестала отвечать — записанное можно отправить")
                events.finished(file, end.limit)
            }
            else -> events.failed("Видеосообщение не записалось")
        }
    }

    /** Writes until the window ends, the caller stops, or the camera stops
     *  delivering — and tells which. */
    private fun read(o: Opened, w: MfRoundWriter, withMic: Boolean, filming: Int, turned: Boolean): End {
        var g = o.geometry
        var q = squareOf(g.width, g.height)
        var fresh = true
        var toldMs = -1L
        // Bytes per audio frame for 16-bit samples, never zero, so the division below is safe.
        val bytes = Math.max(1, o.channels * 2)
        val sound = w.hasSound && o.audio >= 0 && w.takes(o.rate, o.channels)
        var zoomed = zoom
        while (want == Want.Record) {
            // A turn waits until at least one picture is in the file.
            if (camera != filming && pictures > 0) return End.Turn
            val z = zoom
            if (z != zoomed) {
                zoomed = z
                zooms.set(o.camera, z)
                runCatching { o.zoom?.set(z) }
            }
            val stream = IntByReference()
            val flags = IntByReference()
            val at = LongByReference()
            val sample = PointerByReference()
            // IMFSourceReader::ReadSample on any stream
            val hr = Com.call(o.reader, 9, -2, 0, stream, flags, at, sample)
            val f = flags.value
            // 0x1: MF_SOURCE_READERF_ERROR
            if (hr != 0 || f and 1 != 0) {
                sample.value?.let(Com::release)
                if (want == Want.Record) {
                    AppLog.w("Webcam", "ReadSample 0x%08x flags 0x%x stream ${stream.value} after $pictures pictures".format(hr, f))
                    return when {
                        // The new camera failed before its first picture, so the previous one is
                        // taken back.
                        turned && waiting -> End.TurnFailed
                        pictures > 0 -> End.Written(false, true)
                        stalled -> End.Failed("Камера не включилась")
                        // Nothing written and the microphone was on, so the retry goes without it.
                        withMic && o.audio >= 0 -> End.Retry
                        else -> End.Failed(CameraWords.of(hr))
                    }
                }
                break
            }
            // 0x20: MF_SOURCE_READERF_CURRENTMEDIATYPECHANGED
            if (f and 0x20 != 0 && stream.value == o.video) {
                MfCapture.geometry(o.reader)?.let {
                    g = it
                    q = squareOf(it.width, it.height)
                }
            }
            // 0x2: MF_SOURCE_READERF_ENDOFSTREAM on the video
            if (f and 2 != 0 && stream.value == o.video) {
                sample.value?.let(Com::release)
                break
            }
            val s = sample.value ?: continue
            try {
                if (stream.value == o.video) {
                    if (fresh) {
                        // This camera's pictures continue right after what is already written.
                        val start = if (lastAt < 0) 0L else lastAt + w.frameHns
                        // Maps the new camera's clock onto the file. For example, with lastAt
                        // 5_000_000 and frameHns 333_333, start is 5_333_333; a first stamp of
                        // 12_000_000 gives base 6_666_667, so that picture lands at 5_333_333.
                        base = at.value - start
                        baseWall = System.nanoTime() / 100 - start
                        shifted = false
                        fresh = false
                    }
                    val t = at.value - base
                    // maxMs * 10_000 is the limit in 100 ns; 60_000 ms gives 600_000_000.
                    if (t >= maxMs * 10_000) return End.Written(true, false)
                    // Pictures that would not move the file time forward are dropped.
                    if (t <= lastAt) continue
                    val shot = Reader.Sample(t / 10_000, s)
                    val seen = frames.put(shot, g, Area(0, 0, g.width, g.height), 0)
                    val took = when {
                        // Same side, so a direct copy. Otherwise the scaled frame is used only if
                        // frames accepted it whole.
                        q.side == w.side -> w.picture(t) { dst -> copySquare(shot, g, q, dst) }
                        // Otherwise the shown frame is scaled down to the writer's side.
                        seen && whole(shot, g, q) -> frames.frame.value?.let { frame ->
                            w.picture(t) { dst ->
                                val current = scaler ?: Scaler(w.side).also { scaler = it }
                                current.scale(frame.bitmap, q, dst)
                            }
                        } ?: false
                        else -> false
                    }
                    // An untaken picture does not count, so the stall watch can still trip.
                    if (!took) continue
                    lastAt = t
                    pictures++
                    lastPicture = System.nanoTime()
                    waiting = false
                    // At most once per 100 ms of file time; progress is given in ms.
                    if (t / 1_000_000 != toldMs) { toldMs = t / 1_000_000; events.progress(t / 10_000) }
                    continue
                }
                // Sound waits for the first picture of this camera, since base is only known after
                // it. Sound the writer cannot take is skipped.
                if (stream.value != o.audio || fresh || !sound) continue
                val length = IntByReference()
                // IMFSample::GetTotalLength
                if (Com.call(s, 45, length) != 0 || length.value < bytes) continue
                // Audio frames times 100 ns, divided by the rate. For example, 1920 bytes at 2
                // channels is 480 frames, and at 48000 Hz that gives 100_000, or 10 ms.
                val duration = length.value.toLong() / bytes * 10_000_000L / o.rate
                val arrived = at.value - base
                if (!shifted) {
                    shift = soundShift(arrived, System.nanoTime() / 100 - baseWall, o.live)
                    shifted = true
                }
                val gap = soundGap(arrived + shift, duration, soundAt)
                if (gap != null) {
                    if (soundAt < 0L) {
                        soundAt = gap
                    } else if (gap > 0L) {
                        // A hole in the sound is filled with silence, within the limit.
                        val silent = minOf(gap, maxMs * 10_000 - soundAt).coerceAtLeast(0L) * o.rate / 10_000_000
                        if (silent > 0L && w.sound(ByteArray((silent * bytes).toInt()), soundAt)) {
                            soundAt += silent * 10_000_000 / o.rate
                        }
                    }
                    if (soundAt < maxMs * 10_000 && w.sound(s, soundAt, duration)) {
                        soundAt += duration
                    }
                }
            } finally {
                // Released on every path, including continue and return.
                Com.release(s)
            }
        }
        return when {
            want == Want.Drop -> End.Dropped
            pictures == 0 -> End.Failed("Видеосообщение не записалось")
            else -> End.Written(false, false)
        }
    }

    /** The reader's stamp of the current camera's first picture, less where
     *  it lands in the file. */
    private var base = Long.MIN_VALUE

    /** The wall clock, in 100 ns, at the same point. */
    private var baseWall = 0L

    /** The file time of the last picture written, in 100 ns. */
    private var lastAt = -1L

    /** Where the sound stands in the file, in 100 ns. */
    private var soundAt = -1L

    /** How far the sound is moved against the pictures, measured once per
     *  camera. */
    private var shift = 0L
    private var shifted = false

    private var scaler: Scaler? = null

    init {
        // Kept below every property initializer, because Kotlin runs them in order. The thread
        // must not start before base, lastAt, soundAt and the other fields are set.
        Thread({ run() }, "mf-webcam").apply { isDaemon = true }.start()
    }

    companion object {
        const val FIRST_PICTURE_MS = 10_000L
        const val STALL_MS = 4_000L
        const val CAMERA_FREE_MS = 20_000L
    }
}
