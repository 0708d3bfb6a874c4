/*
 * Wraps a Media Foundation source reader that decodes one stream of a media file: video converted
 * to RGB32, or audio converted to 16-bit PCM. The factory functions video and audio open the
 * reader, select a single stream and negotiate the output type. They then call readType, which
 * fills the public size, stride, crop or audio format fields. Callers pull samples with read, may
 * push one back with unread, and jump with seek, which drops the pushed-back sample. Each Sample
 * owns its native sample and reaches its pixels by locking the buffer through rows, copyInto or
 * bytes.
 */
package com.zenmerex.desktop.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.desktop.lock.Com
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import kotlin.math.abs
import org.jetbrains.skia.Bitmap

/** MF-хелперы: источник (видео или аудио), кадры, перемотка. */
class Reader private constructor(
    private val reader: Pointer,
    private val stream: Int,
) : AutoCloseable {

    /**
     * Set by readType for the video stream. stride comes from the media type, and rows treats a
     * negative value as a bottom-up layout.
     */
    var width = 0; var height = 0; var stride = 0
    /**
     * Visible crop inside the decoded frame; readType falls back to the whole frame when the
     * aperture is missing or invalid.
     */
    var area = Area(0, 0, 0, 0)
    /**
     * Display size after rotation, set only by video. For rotation 90 or 270, the crop's width and
     * height swap.
     */
    var shownWidth = 0; var shownHeight = 0
    var rotation = 0
    var durationMs = 0L
    var hasAudio = false
    /**
     * Audio format set by readType for the audio stream. It defaults to 2 channels and 48000 Hz
     * when the type lacks the attribute.
     */
    var rate = 0; var channels = 0

    /**
     * Snapshot for Sample.rows and copyInto. Take it after read, since a type change during read
     * can alter these fields.
     */
    val geometry get() = Geometry(width, height, stride)

    /**
     * One-slot pushback that owns its sample until read returns it, or until seek or close
     * releases it.
     */
    private var pending: Sample? = null

    /** Следующий кадр потока: полученный через [unread] возвращается первым. */
    fun read(): Sample? {
        // A pushed-back sample is handed over without a native call. The slot is cleared, so the
        // sample is returned only once.
        pending?.let { sample -> pending = null; return sample }
        // Loops because a successful read may carry no sample. Only a failure, an error or
        // end-of-stream flag, or a real sample ends the loop.
        while (true) {
            val index = IntByReference()
            val flagsOut = IntByReference()
            val time = LongByReference()
            val sampleOut = PointerByReference()
            // IMFSourceReader::ReadSample
            val hr = Com.call(reader, 9, stream, 0, index, flagsOut, time, sampleOut)
            if (hr != 0) {
                AppLog.w("Video", "ReadSample 0x%08x".format(hr))
                // A failed call returns null, the same as end of stream.
                return null
            }
            val flags = flagsOut.value
            // ошибка или конец потока
            if (flags and 3 != 0) {
                // A sample delivered together with these flags is released, so it is not leaked.
                sampleOut.value?.let { Com.release(it) }
                return null
            }
            // сменился текущий тип потока
            if (flags and 0x20 != 0) readType()
            // The timestamp is in 100-nanosecond units, so dividing by 10,000 gives milliseconds;
            // for example, 400,000 becomes 40 ms. The new Sample takes over the native reference.
            sampleOut.value?.let { return Sample(time.value / 10_000, it) }
            // сэмпл без буфера: читаем дальше
        }
    }

    /** Вернуть сэмпл: следующий [read] отдаст его первым. */
    fun unread(s: Sample) { pending = s }

    /** Перемотка на [ms]; отложенный сэмпл сбрасывается. */
    fun seek(ms: Long) {
        // The pending sample belongs to the old position, so it is released here; otherwise the
        // next read would still return it.
        pending?.close(); pending = null
        // Builds a zeroed PROPVARIANT by hand: the type tag goes at offset 0 and the 64-bit value
        // at offset 8. Positions use 100-ns units, so 1,500 ms becomes 15,000,000.
        val prop = Memory(24).apply {
            clear()
            setShort(0, 20) // VT_I8
            setLong(8, ms * 10_000)
        }
        // IMFSourceReader::SetCurrentPosition
        Com.call(reader, 8, Mf.GUID_NULL, prop)
    }

    /** Текущий тип потока: размеры видео, формат аудио. */
    private fun readType() {
        // If the current type cannot be obtained, every field keeps its previous value.
        val type = PointerByReference()
        // IMFSourceReader::GetCurrentMediaType
        if (Com.call(reader, 6, stream, type) != 0 || type.value == null)
            return
        try {
            // The stream id picks the branch: -4 is the stream chosen by video, and any other id
            // is handled as audio.
            if (stream == -4) {
                Mf.uint64(type.value, Mf.MF_MT_FRAME_SIZE)?.let {
                    // Frame size packs the width in the upper 32 bits and the height in the lower
                    // 32; for example, (1920 shl 32) or 1080 gives 1920 by 1080.
                    width = (it ushr 32).toInt(); height = (it and 0xFFFFFFFFL).toInt()
                }
                // Without a default stride, rows are taken as tightly packed four-byte pixels,
                // e.g. 7680 for a width of 1920.
                stride = Mf.uint32(type.value, Mf.MF_MT_DEFAULT_STRIDE) ?: width * 4
                // An aperture is kept only when it has positive size and lies fully inside the
                // frame. For example, x 0 w 1920 on a 1920-wide frame passes, but x 8 w 1920 does
                // not.
                area = Mf.aperture(type.value)
                    ?.takeIf { it.x >= 0 && it.y >= 0 && it.w > 0 && it.h > 0 &&
                        it.x + it.w <= width && it.y + it.h <= height }
                    ?: Area(0, 0, width, height)
            } else {
                channels = Mf.uint32(type.value, Mf.MF_MT_AUDIO_NUM_CHANNELS) ?: 2
                rate = Mf.uint32(type.value, Mf.MF_MT_AUDIO_SAMPLES_PER_SECOND) ?: 48_000
            }
        } finally {
            // Releases the media type whether or not reading its attributes threw.
            Com.release(type.value)
        }
    }

    /**
     * Also releases the pending sample, since unread hands its ownership to the reader.
     */
    override fun close() {
        pending?.close(); pending = null
        Com.release(reader)
    }

    /** Кадр источника. Буфер принадлежит самому сэмплу и живёт до [close]. */
    class Sample(val ms: Long, val native: Pointer) : AutoCloseable {

        /** Копирует строки кадра в [bmp]; false, если копировать нечего. */
        fun copyInto(bmp: Bitmap, g: Geometry): Boolean {
            // The source rows are valid only while this lambda runs, because rows unlocks the
            // buffer once it returns.
            val copied = rows(g) { scan, pitch, available ->
                val pixmap = bmp.peekPixels() ?: return@rows false
                val dst = Pointer(pixmap.addr)
                // The absolute pitch is used so that a bottom-up frame still gives a positive byte
                // count. The minimum of 1 covers a pitch of 0.
                val src = abs(pitch).coerceAtLeast(1)
                // Rows are clamped to the frame, the bitmap and what the buffer holds; for
                // example, 1080, 1080 and 1079 copy 1079 rows.
                val rows = minOf(g.height, bmp.height, available)
                // Bytes per row are the smallest of the frame row, the source pitch and the bitmap
                // row. Dividing by 4 turns them into a pixel count.
                val rowBytes = minOf(g.width * 4, src, pixmap.rowBytes)
                if (rows <= 0) return@rows false
                // The flag lives in the companion object, so this line is logged once for all
                // samples, not once per sample.
                if (!loggedSize) {
                    loggedSize = true
                    AppLog.i("Video", "frame ${g.width}x${g.height} bmp ${bmp.width}x${bmp.height}/${pixmap.rowBytes} " +
                        "pitch $pitch rows $rows of $available row $rowBytes")
                }
                // The destination uses the bitmap's row bytes as its stride, while the source
                // keeps its signed pitch.
                copyOpaque(dst, pixmap.rowBytes.toLong(), scan, pitch, rowBytes / 4, rows)
                true
            }
            // null from rows means the buffer could not be fetched or locked, which is reported as
            // nothing copied.
            return copied ?: false
        }

        /**
         * Copies the buffer's current length into a heap array. Returns null when the buffer
         * cannot be fetched or locked.
         */
        fun bytes(): ByteArray? = buffer { raw, size -> raw.getByteArray(0, size) }

        /**
         * Fetches one contiguous buffer, locks it and passes the data pointer and current length
         * to use. It then unlocks and releases in reverse order, even if use throws.
         */
        private fun <T> buffer(use: (Pointer, Int) -> T): T? {
            val outBuffer = PointerByReference()
            // IMFSample::ConvertToContiguousBuffer
            if (Com.call(native, 41, outBuffer) != 0 || outBuffer.value == null)
                return null
            val buffer = outBuffer.value
            try {
                val data = PointerByReference()
                val max = IntByReference()
                val current = IntByReference()
                // IMFMediaBuffer::Lock / Unlock
                if (Com.call(buffer, 3, data, max, current) != 0) return null
                try {
                    return use(data.value, current.value)
                } finally {
                    // Unlocks after use; the data pointer must not be kept beyond this point.
                    Com.call(buffer, 4)
                }
            } finally {
                Com.release(buffer)
            }
        }

        /**
         * Блокирует буфер сэмпла и отдаёт [use] первую строку кадра, её pitch и число
         * целых строк кадра, лежащих в буфере. null, если буфер получить или
         * заблокировать не удалось.
         */
        fun <T> rows(g: Geometry, use: (Pointer, pitch: Int, availableRows: Int) -> T): T? {
            // Three buffer views are tried in order; the first one that locks decides the pitch
            // and the row count.
            val outBuffer = PointerByReference()
            // IMFSample::ConvertToContiguousBuffer
            if (Com.call(native, 41, outBuffer) != 0 || outBuffer.value == null)
                return null
            val buffer = outBuffer.value
            // Expected bytes per RGB32 row, used when counting how many whole rows the buffer
            // holds.
            val rgb32Row = g.width * 4
            try {
                // Сначала IMF2DBuffer2, затем IMF2DBuffer, иначе плоский буфер.
                run {
                    val b2Out = PointerByReference()
                    // Any failure here falls through to the IMF2DBuffer attempt below.
                    if (Com.call(buffer, 0, Mf.IID_IMF2DBuffer2, b2Out) == 0 && b2Out.value != null) {
                        val b2 = b2Out.value
                        try {
                            val scan = PointerByReference(); val pitch = IntByReference()
                            val start = PointerByReference(); val total = IntByReference()
                            // IMF2DBuffer2::Lock2DSize
                            if (Com.call(b2, 10, 1, scan, pitch, start, total) != 0) return@run
                            try {
                                // Строки считаются от смещения scan относительно начала буфера.
                                val offset = Pointer.nativeValue(scan.value) - Pointer.nativeValue(start.value)
                                // Returning here exits rows entirely. The finally blocks still
                                // unlock and release the interface, and the outer finally releases
                                // the buffer.
                                return use(scan.value, pitch.value,
                                    rowsWithin(offset, pitch.value, rgb32Row, total.value.toLong() and 0xFFFFFFFFL, g.height))
                            } finally {
                                // IMF2DBuffer::Unlock2D
                                Com.call(b2, 4)
                            }
                        } finally { Com.release(b2) }
                    }
                }
                run {
                    val b2dOut = PointerByReference()
                    if (Com.call(buffer, 0, Mf.IID_IMF2DBuffer, b2dOut) == 0 && b2dOut.value != null) {
                        val b2d = b2dOut.value
                        try {
                            val scan = PointerByReference(); val pitch = IntByReference()
                            // IMF2DBuffer::Lock2D
                            if (Com.call(b2d, 3, scan, pitch) != 0) return@run
                            try { return use(scan.value, pitch.value, g.height) }
                            finally { Com.call(b2d, 4) }
                        } finally { Com.release(b2d) }
                    }
                }
                // Plain buffer fallback: the pitch and the first row come from the geometry, not
                // from the buffer.
                val data = PointerByReference()
                val max = IntByReference()
                val current = IntByReference()
                if (Com.call(buffer, 3, data, max, current) != 0) return null
                // A zero stride means tightly packed RGB32 rows.
                val pitch = if (g.stride != 0) g.stride else rgb32Row
                // Отрицательный pitch: строки кадра лежат от конца буфера вверх.
                val offset = if (pitch < 0) (g.height - 1).toLong() * -pitch else 0L
                try {
                    val frame = data.value.share(offset)
                    // The current length is widened as unsigned, so a large value stays positive.
                    return use(frame, pitch,
                        rowsWithin(offset, pitch, rgb32Row, current.value.toLong() and 0xFFFFFFFFL, g.height))
                } finally {
                    Com.call(buffer, 4)
                }
            } finally {
                Com.release(buffer)
            }
        }

        /**
         * A sample returned by read is owned by its holder until closed here or handed back with
         * unread.
         */
        override fun close() {
            Com.release(native)
        }

        companion object {
            /**
             * Volatile so that the once-only log flag is seen across threads.
             */
            @Volatile private var loggedSize = false
        }
    }

    companion object {
        /** Видео-поток, RGB32; видео-обработчик в SourceReader включён явно. */
        fun video(file: File): Reader? {
            // open turns on the reader's video processing, which lets the decoded frames be
            // converted to RGB32.
            val raw = open(file, video = true) ?: return null
            val reader = Reader(raw, -4)
            // Any exception closes the reader, which releases raw, and is then rethrown.
            try {
                // IMFSourceReader::SetStreamSelection: все потоки выкл., первый видео вкл.
                Com.call(raw, 4, -2, 0)
                Com.call(raw, 4, -4, 1)
                val native = PointerByReference()
                // IMFSourceReader::GetNativeMediaType
                if (Com.call(raw, 5, -4, 0, native) != 0
                    || native.value == null
                ) {
                    // The reason is left in Mf.lastWhy because this function can only return null.
                    Mf.lastWhy = "В файле нет видео"
                    reader.close()
                    return null
                }
                // Rotation is taken from the file's native type and defaults to 0.
                reader.rotation = Mf.uint32(native.value, Mf.MF_MT_VIDEO_ROTATION) ?: 0
                Com.release(native.value)

                val want = Mf.mediaType(Mf.MFMediaType_Video, Mf.MFVideoFormat_RGB32)
                    ?: run { reader.close(); return null }
                val hr = try {
                    // IMFSourceReader::SetCurrentMediaType
                    Com.call(raw, 7, -4, null, want)
                } finally {
                    // The requested type is released whether or not the set call succeeded.
                    Com.release(want)
                }
                if (hr != 0) {
                    Mf.lastWhy = Mf.codecWhy(hr)
                    reader.close()
                    return null
                }
                // Fills width, height, stride and area from the negotiated type. A non-positive
                // size means the type could not be read.
                reader.readType()
                if (reader.width <= 0 || reader.height <= 0) {
                    Mf.lastWhy = "Видео не открылось"
                    reader.close()
                    return null
                }
                reader.durationMs = Mf.duration(raw)
                // For example, rotation 90 with a 1920 by 1080 area gives a shown size of 1080 by
                // 1920, while 180 keeps 1920 by 1080.
                val turned = reader.rotation % 180 != 0
                reader.shownWidth = if (turned) reader.area.h else reader.area.w
                reader.shownHeight = if (turned) reader.area.w else reader.area.h

                val probe = PointerByReference()
                // Audio presence is probed through the native type of the first audio stream, and
                // the probe type is released at once.
                reader.hasAudio = Com.call(raw, 5, -3, 0, probe) == 0
                    && probe.value != null
                probe.value?.let { Com.release(it) }
                return reader
            } catch (throwable: Throwable) {
                reader.close()
                throw throwable
            }
        }

        /** Аудио-поток в PCM 16 бит (или null, если он не открылся). */
        fun audio(file: File): Reader? {
            val raw = open(file, video = false) ?: return null
            val reader = Reader(raw, -3)
            // IMFSourceReader::SetStreamSelection: все потоки выкл., первый аудио вкл.
            Com.call(raw, 4, -2, 0)
            // Unlike in video, a failed selection here ends the open, since there is no audio
            // stream to read.
            if (Com.call(raw, 4, -3, 1) != 0) {
                reader.close()
                return null
            }
            val want = Mf.mediaType(Mf.MFMediaType_Audio, Mf.MFAudioFormat_PCM)
                ?: run { reader.close(); return null }
            try {
                // The first attempt asks for 16-bit stereo. If it is refused, a second type fixes
                // only the bit depth and keeps the source rate and channel count.
                Mf.setUint32(want, Mf.MF_MT_AUDIO_BITS_PER_SAMPLE, 16)
                Mf.setUint32(want, Mf.MF_MT_AUDIO_NUM_CHANNELS, 2)
                // IMFSourceReader::SetCurrentMediaType
                if (Com.call(raw, 7, -3, null, want) != 0) {
                    // Частота/каналы как в исходнике.
                    val plain = Mf.mediaType(Mf.MFMediaType_Audio, Mf.MFAudioFormat_PCM)
                        ?: run { reader.close(); return null }
                    Mf.setUint32(plain, Mf.MF_MT_AUDIO_BITS_PER_SAMPLE, 16)
                    val hr = try {
                        Com.call(raw, 7, -3, null, plain)
                    } finally {
                        Com.release(plain)
                    }
                    if (hr != 0) {
                        reader.close()
                        return null
                    }
                }
            } finally {
                // Released on every path, including the fallback and the early returns.
                Com.release(want)
            }
            // Fills rate and channels. A channel count outside 1..2 closes the reader and returns
            // null.
            reader.readType()
            if (reader.channels !in 1..2) {
                reader.close()
                return null
            }
            return reader
        }

        /**
         * Creates an attribute store, sets video processing when requested, and opens the absolute
         * path as a URL. The store is released on every path, and the caller owns the returned
         * reader.
         */
        private fun open(file: File, video: Boolean): Pointer? {
            val attrs = PointerByReference()
            if (Mf.plat.MFCreateAttributes(attrs, 2) != 0) return null
            try {
                if (video) Mf.setUint32(attrs.value, Mf.MF_SOURCE_READER_ENABLE_VIDEO_PROCESSING, 1)
                val out = PointerByReference()
                val hr = Mf.readwrite.MFCreateSourceReaderFromURL(
                    WString(file.absolutePath), attrs.value, out
                )
                if (hr != 0 || out.value == null) {
                    Mf.lastWhy = Mf.codecWhy(hr)
                    return null
                }
                return out.value
            } finally {
                Com.release(attrs.value)
            }
        }

    }
}
