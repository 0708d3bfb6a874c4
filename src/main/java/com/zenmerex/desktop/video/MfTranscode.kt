package com.zenmerex.desktop.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.ui.video.VideoQuality
import com.zenmerex.desktop.lock.Com
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Re-encodes a video through Media Foundation. The source reader decodes and
 * scales the picture to NV12 and decodes the sound to 16-bit PCM; MfMp4 writes
 * the result.
 *
 * Video and sound are read from one reader in a single loop.
 */
object MfTranscode {

    private val AAC_RATES = setOf(44_100, 48_000)
    private val MFVideoFormat_NV12 = Mf.guid("{3231564E-0000-0010-8000-00AA00389B71}")
    private val MF_SOURCE_READER_ENABLE_ADVANCED_VIDEO_PROCESSING =
        Mf.guid("{0F81DA2C-B537-4672-A8B2-A681B17307A3}")

    /**
     * Scales so the shorter side is at most limit, never up, and rounds each side to an even
     * number of at least 2. 1920x1080 with limit 720 gives s = 2/3 and 1280x720; 640x360 with the
     * same limit stays as it is.
     */
    fun target(width: Int, height: Int, limit: Int): Pair<Int, Int> {
        val s = min(1.0, limit.toDouble() / min(width, height).toDouble())
        fun even(x: Double) = max(2, (x / 2.0).roundToInt() * 2)
        return even(width * s) to even(height * s)
    }

    fun run(
        src: File,
        out: File,
        quality: VideoQuality,
        progress: (Float) -> Unit,
        cancelled: () -> Boolean,
    ): String? {
        if (!Mf.ready) return Mf.why ?: "no Media Foundation"
        val com = Mf.comInit()
        return try {
            // Any failure, returned or thrown, leaves no output file behind.
            transcode(src, out, quality, progress, cancelled)?.also { out.delete() }
        } catch (e: Throwable) {
            out.delete()
            AppLog.w("Video", "transcode: ${e.message}", e)
            "transcode: ${e.message}"
        } finally {
            // Uninitialize only when comInit returned true, so the COM calls stay balanced.
            if (com) Ole32.INSTANCE.CoUninitialize()
        }
    }

    private fun transcode(
        src: File,
        out: File,
        quality: VideoQuality,
        progress: (Float) -> Unit,
        cancelled: () -> Boolean,
    ): String? {
        val source = open(src, quality) ?: return Mf.lastWhy ?: "not opened"
        try {
            out.delete()
            val mp4 = MfMp4.open(
                out,
                MfMp4.Video(
                    source.outWidth, source.outHeight, source.fpsNum, source.fpsDen,
                    quality.bitrate, 77, MFVideoFormat_NV12, rotation = source.rotation,
                ),
                source.audio?.let { MfMp4.Audio(it.first, it.second, 16_000) },
                "Video",
            ) ?: return Mf.lastWhy ?: "no writer"

            // The output is kept only when Finalize succeeded. On every other path it is deleted
            // after the writer is released.
            var finished = false
            try {
                pump(source, mp4, progress, cancelled)?.let { return it }
                // IMFSinkWriter::Finalize
                val fin = Com.call(mp4.writer, 11)
                if (fin != 0) return "Finalize 0x%08x".format(fin)
                finished = true
            } finally {
                Com.release(mp4.writer)
                if (!finished) out.delete()
            }
        } finally {
            Com.release(source.reader)
        }
        // Runs after both the writer and the reader have been released.
        return check(out, source)
    }

    private class Source(
        val reader: Pointer,
        val width: Int, val height: Int,
        val outWidth: Int, val outHeight: Int,
        val fpsNum: Int, val fpsDen: Int,
        val rotation: Int,
        val durationMs: Long,
        val audio: Pair<Int, Int>?,   // sample rate, channels - PCM the writer accepts
    )

    private fun open(src: File, quality: VideoQuality): Source? {
        val attrs = PointerByReference()
        if (Mf.plat.MFCreateAttributes(attrs, 1) != 0 || attrs.value == null) return null
        val reader = PointerByReference()
        try {
            Mf.setUint32(attrs.value, MF_SOURCE_READER_ENABLE_ADVANCED_VIDEO_PROCESSING, 1)
            val open = Mf.readwrite.MFCreateSourceReaderFromURL(
                WString(src.absolutePath), attrs.value, reader,
            )
            if (open != 0 || reader.value == null) {
                Mf.lastWhy = Mf.codecWhy(open); return null
            }
        } finally {
            Com.release(attrs.value)
        }
        val r = reader.value
        var kept = false
        return try {
            // Deselect every stream and select only the first video stream;
            // audioOf selects the sound when there is one.
            Com.call(r, 4, -2, 0)   // SetStreamSelection, all streams
            Com.call(r, 4, -4, 1)   // SetStreamSelection, first video stream

            val current = PointerByReference()
            // GetNativeMediaType of the first video stream
            val hasVideo = Com.call(r, 5, -4, 0, current) == 0 && current.value != null
            if (!hasVideo) {
                Mf.lastWhy = "В файле нет видео"; return null
            }

            val w: Int; val h: Int; val fn: Int; val fd: Int; val rot: Int
            try {
                // The displayed picture (the aperture, when it fits in the frame),
                // not the coded buffer
                val size = Mf.uint64(current.value, Mf.MF_MT_FRAME_SIZE) ?: 0L
                val frame = Mf.uint64(current.value, Mf.MF_MT_FRAME_RATE) ?: Mf.pair(30, 1)
                val rotation = Mf.uint32(current.value, Mf.MF_MT_VIDEO_ROTATION) ?: 0
                val aperture = Mf.aperture(current.value)
                // The frame size packs the width in the high 32 bits and the height in the low 32.
                val coded = (size ushr 32).toInt() to (size and 0xffffffffL).toInt()
                // The aperture is used only when each side lies between 1 and the coded size. A
                // missing frame size gives 0 here and fails the check below.
                w = aperture?.w?.takeIf { it in 1..coded.first } ?: coded.first
                h = aperture?.h?.takeIf { it in 1..coded.second } ?: coded.second
                rot = rotation
                if (w <= 0 || h <= 0) {
                    Mf.lastWhy = "Видео не открылось"; return null
                }
                val frameNum = (frame ushr 32).toInt()
                val frameDen = (frame and 0xffffffffL).toInt()
                // A missing or zero part of the frame rate falls back to 30/1.
                if (frameNum > 0 && frameDen > 0) {
                    fn = frameNum; fd = frameDen
                } else {
                    fn = 30; fd = 1
                }
            } finally {
                Com.release(current.value)
            }
            val (ow, oh) = target(w, h, quality.shortSide)

            // Ask the reader for NV12 at the output size and frame rate
            val vmt = Mf.mediaType(Mf.MFMediaType_Video, MFVideoFormat_NV12) ?: return null
            try {
                Mf.setUint64(vmt, Mf.MF_MT_FRAME_SIZE, Mf.pair(ow, oh))
                Mf.setUint64(vmt, Mf.MF_MT_FRAME_RATE, Mf.pair(fn, fd))
                Mf.setUint64(vmt, Mf.MF_MT_PIXEL_ASPECT_RATIO, Mf.pair(1, 1))
                Mf.setUint32(vmt, Mf.MF_MT_INTERLACE_MODE, 2)
                // SetCurrentMediaType of the first video stream
                val setType = Com.call(r, 7, -4, null, vmt)
                if (setType != 0) {
                    Mf.lastWhy = Mf.codecWhy(setType); return null
                }
            } finally {
                Com.release(vmt)
            }

            val audio = audioOf(r)
            // From here the reader belongs to the returned Source. If audioOf throws, kept stays
            // false, the reader is released and the exception reaches run.
            kept = true
            Source(r, w, h, ow, oh, fn, fd, rot, Mf.duration(r), audio)
        } finally {
            if (!kept) Com.release(r)
        }
    }

    /**
     * Selects the first audio stream and asks for 16-bit PCM at a rate the writer
     * accepts: the source's own rate when it is one of [AAC_RATES], else 48 kHz;
     * stereo first, then any channel count. Null when there is no sound; throws
     * when none of the attempts is accepted.
     */
    private fun audioOf(reader: Pointer): Pair<Int, Int>? {
        val native = PointerByReference()
        // GetNativeMediaType of the first audio stream
        if (Com.call(reader, 5, -3, 0, native) != 0 || native.value == null) return null
        val rate = (Mf.uint32(native.value, Mf.MF_MT_AUDIO_SAMPLES_PER_SECOND) ?: 48_000)
            .also { Com.release(native.value) }

        // SetStreamSelection, first audio stream
        if (Com.call(reader, 4, -3, 1) != 0) return null
        // A 44100 Hz source tries 44100 stereo, 44100 with any channels, 48000 stereo, then 48000
        // with any channels. A 32000 Hz source tries only the two 48000 attempts. A null channel
        // count leaves the choice to the reader.
        val attempts = listOf(if (rate in AAC_RATES) rate else 48_000, 48_000)
            .distinct()
            .flatMap { listOf(it to 2, it to null) }
        for ((wantRate, wantChannels) in attempts) {
            val pcm = Mf.mediaType(Mf.MFMediaType_Audio, Mf.MFAudioFormat_PCM) ?: return null
            try {
                Mf.setUint32(pcm, Mf.MF_MT_AUDIO_BITS_PER_SAMPLE, 16)
                Mf.setUint32(pcm, Mf.MF_MT_AUDIO_SAMPLES_PER_SECOND, wantRate)
                wantChannels?.let {
                    Mf.setUint32(pcm, Mf.MF_MT_AUDIO_NUM_CHANNELS, it)
                    // 16-bit samples take 2 bytes per channel, so stereo at 48000 Hz gives 4-byte
                    // blocks and 192000 bytes per second.
                    Mf.setUint32(pcm, Mf.MF_MT_AUDIO_BLOCK_ALIGNMENT, it * 2)
                    Mf.setUint32(
                        pcm, Mf.MF_MT_AUDIO_AVG_BYTES_PER_SECOND, wantRate * it * 2,
                    )
                }
                // SetCurrentMediaType of the first audio stream
                val set = Com.call(
                    reader,
                    7,
                    -3,
                    null,
                    pcm,
                )
                // continue still runs the finally below, so pcm is released on every attempt.
                if (set != 0) continue
            } finally {
                Com.release(pcm)
            }

            val current = PointerByReference()
            // GetCurrentMediaType of the first audio stream
            if (Com.call(reader, 6, -3, current) != 0 || current.value == null) continue
            val actual = ((Mf.uint32(current.value, Mf.MF_MT_AUDIO_SAMPLES_PER_SECOND) ?: 0) to
                (Mf.uint32(current.value, Mf.MF_MT_AUDIO_NUM_CHANNELS) ?: 0))
                .also { Com.release(current.value) }
            // The type actually set is read back. It is kept only with a rate in AAC_RATES and one
            // or two channels; otherwise the next attempt overwrites it.
            if (actual.first in AAC_RATES && actual.second in 1..2) return actual
        }
        // Reached only after every attempt failed; run catches this and returns the message.
        throw IllegalStateException("the sound of this video cannot be written (rate $rate)")
    }

    /**
     * Reads samples from every selected stream in one loop and hands them to the
     * writer until each stream has ended. Null when done, else why it stopped.
     */
    private fun pump(
        s: Source,
        w: MfMp4.Opened,
        progress: (Float) -> Unit,
        cancelled: () -> Boolean,
    ): String? {
        val map = HashMap<Int, Int>()       // reader stream -> writer stream
        // Long.MIN_VALUE marks that no sample or stream tick has fixed the offset yet.
        var offset = Long.MIN_VALUE
        var ended = 0
        // Sound counts as a stream only when audioOf selected it.
        val streams = if (s.audio != null) 2 else 1
        var lastFrac = 0f

        // The loop stops once every selected stream has reported end of stream.
        while (ended < streams) {
            if (cancelled()) return "cancelled"
            val stream = IntByReference()
            val flags = IntByReference()
            val ts = LongByReference()
            val sample = PointerByReference()
            // ReadSample from any stream
            val call = Com.call(
                s.reader,
                9,
                -2,
                0,
                stream,
                flags,
                ts,
                sample,
            )
            if (call != 0) return "ReadSample 0x%08x".format(call)
            val f = flags.value
            // The writer index is looked up once per reader stream and cached. -1 marks a stream
            // that is not written, and its samples and ticks are dropped.
            val writerStream = map.getOrPut(stream.value) { writerStreamOf(s.reader, stream.value, w) }
            try {
                // error flag
                if (f and 1 != 0) return "the reader failed"

                // current media type changed
                if (f and 0x20 != 0) {
                    changed(s, stream.value, writerStream, w)?.let { return it }
                }

                val t = ts.value
                // A negative first timestamp (of a sample or a stream tick)
                // moves the whole timeline up to zero.
                if (offset == Long.MIN_VALUE && (sample.value != null || f and 0x100 != 0)) {
                    // Only a negative first timestamp moves the timeline. A first sample at -20000
                    // gives offset -20000, so it lands at 0; a first sample at 5000 gives offset 0
                    // and keeps its 5000 lead.
                    offset = min(0L, t)
                }
                // Until the offset is fixed, times pass through unshifted. Anything earlier than
                // the offset is clamped to 0.
                val rel = max(0L, t - if (offset == Long.MIN_VALUE) 0L else offset)

                // stream tick: IMFSinkWriter::SendStreamTick
                if (writerStream >= 0 && f and 0x100 != 0) {
                    Com.call(w.writer, 7, writerStream, rel)
                }

                sample.value?.let { sp ->
                    if (writerStream >= 0) {
                        // IMFSample::SetSampleTime
                        Com.call(sp, 36, rel)
                        // IMFSinkWriter::WriteSample
                        val write = Com.call(
                            w.writer, 6, writerStream, sp,
                        )
                        if (write != 0) return "WriteSample 0x%08x".format(write)
                    }
                }

                // end of stream
                if (f and 2 != 0) ended++

                if (s.durationMs > 0) {
                    // Timestamps are in 100 ns units, so 50_000_000 becomes 5000 ms.
                    val ms = rel / 10_000f
                    val frac = (ms / s.durationMs).coerceIn(0f, 1f)
                    // Progress is reported only after it grows by at least one percent.
                    if (frac - lastFrac >= 0.01f) {
                        lastFrac = frac; progress(frac)
                    }
                }
            } finally {
                // Every sample read is released here, including on the early returns above.
                sample.value?.let { Com.release(it) }
            }
        }
        progress(1f)
        return null
    }

    private fun writerStreamOf(reader: Pointer, index: Int, w: MfMp4.Opened): Int {
        val current = PointerByReference()
        // GetCurrentMediaType
        if (Com.call(reader, 6, index, current) != 0 ||
            current.value == null) return -1
        try {
            val major = Mf.guidOf(current.value, Mf.MF_MT_MAJOR_TYPE)
            return when (major) {
                Mf.MFMediaType_Video -> w.video
                Mf.MFMediaType_Audio -> w.audio
                else -> -1
            }
        } finally {
            Com.release(current.value)
        }
    }

    /**
     * Null when the reader's new type still matches what the writer was set up
     * for, else a description of what changed.
     */
    private fun changed(
        s: Source,
        index: Int,
        target: Int,
        w: MfMp4.Opened,
    ): String? {
        // Streams that are not written need no check.
        if (target < 0) return null
        val current = PointerByReference()
        // GetCurrentMediaType
        if (Com.call(s.reader, 6, index, current) != 0 ||
            current.value == null) return "the reader's type is not known"
        try {
            return if (target == w.video) {
                val size = Mf.uint64(current.value, Mf.MF_MT_FRAME_SIZE) ?: 0L
                val width = (size ushr 32).toInt()
                val height = (size and 0xffffffffL).toInt()
                val stride = Mf.uint32(current.value, Mf.MF_MT_DEFAULT_STRIDE)
                val sub = Mf.guidOf(current.value, Mf.MF_MT_SUBTYPE)
                val ok = sub == MFVideoFormat_NV12 && width == s.outWidth &&
                    height == s.outHeight && (stride == null || stride == s.outWidth)
                if (ok) null else "the pictures became ${width}x$height (rows of $stride)"
            } else {
                val rate = Mf.uint32(current.value, Mf.MF_MT_AUDIO_SAMPLES_PER_SECOND)
                val ch = Mf.uint32(current.value, Mf.MF_MT_AUDIO_NUM_CHANNELS)
                if (s.audio == rate to ch) null else "the sound became $rate Hz x $ch"
            }
        } finally {
            Com.release(current.value)
        }
    }

    /**
     * Reads the result back: it has to open, last about as long as the source,
     * keep its orientation and, when the source had sound, have sound.
     */
    private fun check(out: File, s: Source): String? {
        if (!out.isFile || out.length() == 0L) return "nothing written"
        val probe = Reader.video(out) ?: return "the made video does not open"
        try {
            if (s.durationMs > 0 &&
                abs(probe.durationMs - s.durationMs) > max(1_500L, s.durationMs / 20)
            ) return "made ${probe.durationMs} ms of ${s.durationMs}"
            // Orientation as shown, taking the source's rotation into account
            val turned = s.rotation % 180 != 0
            val wasWide = if (turned) s.height > s.width else s.width > s.height
            // A square picture on either side has no orientation to compare.
            if (probe.shownWidth != probe.shownHeight && s.width != s.height &&
                (probe.shownWidth > probe.shownHeight) != wasWide
            ) return "turned otherwise"
        } finally {
            probe.close()
        }
        if (s.audio != null) {
            val audio = Reader.audio(out) ?: return "the made video has no sound"
            audio.close()
        }
        return null
    }
}
