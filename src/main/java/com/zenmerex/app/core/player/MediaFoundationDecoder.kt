/*
 * Decodes an audio file on Windows into interleaved 16-bit PCM through the Media Foundation Source
 * Reader, calling its COM interfaces by vtable index through JNA. The constructor starts Media
 * Foundation for the calling thread and opens the reader. It then limits the reader to the first
 * audio stream, asks for PCM output and reads back the rate, channel count and duration. read
 * drains a pending buffer and calls nextSample to refill it from the next decoded sample,
 * downmixing to stereo when the source has more than two channels. seek empties the pending buffer
 * and clears the end flag; close releases the reader.
 */
package com.zenmerex.app.core.player

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File

/**
 * Декодер через Media Foundation Source Reader (mfreadwrite.dll) + mfplat.dll.
 * COM-вызовы идут через JNA по индексам vtable.
 */
internal class MediaFoundationDecoder(file: File) : AudioDecoder {

    override val rate: Int
    override val channels: Int
    /**
     * Channel count of the decoded stream. It decides whether nextSample downmixes, while channels
     * is the count callers see.
     */
    private val sourceChannels: Int
    override val durationMs: Long

    private val reader: Com
    /**
     * Holds the decoded shorts of the last sample. The range from pendingAt to pendingLen is what
     * read has not yet handed out, and seek empties it by zeroing both indices.
     */
    private var pending = ShortArray(0)
    private var pendingAt = 0
    private var pendingLen = 0
    /**
     * Set when the reader flags end of stream. read stops fetching once it is true, and only seek
     * clears it.
     */
    private var ended = false

    init {
        // Must run before any Media Foundation call on this thread.
        Mf.start()

        val readerRef = PointerByReference()
        val create = Mf.readwrite.getFunction("MFCreateSourceReaderFromURL")
        Mf.hr(
            create.invokeInt(arrayOf<Any?>(WString(file.absolutePath), null, readerRef)),
            "файл не открылся",
        )
        // From here on this object owns the reader, and the catch below releases it if any later
        // setup step throws.
        reader = Com(readerRef.value)

        try {
            // Только аудио-потоки, на выходе PCM 16.
            reader.check(SR_SET_STREAM_SELECTION, ALL_STREAMS, 0)
            reader.check(SR_SET_STREAM_SELECTION, FIRST_AUDIO, 1)

            val desiredRef = PointerByReference()
            val createType = Mf.plat.getFunction("MFCreateMediaType")
            Mf.hr(createType.invokeInt(arrayOf<Any?>(desiredRef)), "нет типа")
            val desired = Com(desiredRef.value)
            try {
                desired.check(ATTR_SET_GUID, MF_MT_MAJOR_TYPE, MFMediaType_Audio)
                desired.check(ATTR_SET_GUID, MF_MT_SUBTYPE, MFAudioFormat_PCM)
                desired.check(ATTR_SET_UINT32, MF_MT_AUDIO_BITS_PER_SAMPLE, 16)
                // Only the major type, subtype and bit depth are set, so the reader keeps the
                // source's rate and channel count, which are read back below.
                reader.check(SR_SET_CURRENT_MEDIA_TYPE, FIRST_AUDIO, null, desired.ptr)
            } finally {
                desired.release()
            }

            val currentRef = PointerByReference()
            reader.check(SR_GET_CURRENT_MEDIA_TYPE, FIRST_AUDIO, currentRef)
            val current = Com(currentRef.value)
            try {
                val value = IntByReference()
                current.check(ATTR_GET_UINT32, MF_MT_AUDIO_SAMPLES_PER_SECOND, value)
                rate = value.value
                current.check(ATTR_GET_UINT32, MF_MT_AUDIO_NUM_CHANNELS, value)
                sourceChannels = value.value
            } finally {
                current.release()
            }
            // For example, 6 source channels give channels = 2, and every sample then goes through
            // downmix; 1 or 2 channels pass through unchanged.
            channels = sourceChannels.coerceIn(1, 2)

            // PROPVARIANT [VT_UI8], длительность в единицах по 100 нс.
            val duration = Memory(24).apply { clear() }
            // Uses call rather than check, so a missing duration leaves 0 instead of failing. For
            // example, 30_000_000 units give 3000 ms.
            durationMs = if (reader.call(SR_GET_PRESENTATION_ATTRIBUTE, MEDIASOURCE, MF_PD_DURATION, duration) >= 0 &&
                duration.getShort(0) == VT_UI8.toShort()
            ) duration.getLong(8) / 10_000 else 0L
        } catch (e: Throwable) {
            reader.release()
            throw e
        }
    }

    /**
     * Fills out from pending first and fetches a new sample only when pending is used up, so one
     * call can span several samples. Returns the count of shorts written, which can be below
     * out.size at end of stream, and -1 only when nothing was written.
     */
    override fun read(out: ShortArray): Int {
        var filled = 0
        while (filled < out.size) {
            if (pendingAt < pendingLen) {
                val take = minOf(out.size - filled, pendingLen - pendingAt)
                pending.copyInto(out, filled, pendingAt, pendingAt + take)
                pendingAt += take
                filled += take
                continue
            }
            if (ended || !nextSample()) break
        }
        return if (filled == 0) -1 else filled
    }

    private fun nextSample(): Boolean {
        val streamIndex = IntByReference()
        val flags = IntByReference()
        val timestamp = LongByReference()
        val samplePtr = PointerByReference()
        reader.check(SR_READ_SAMPLE, FIRST_AUDIO, 0, streamIndex, flags, timestamp, samplePtr)
        if (flags.value and ENDOFSTREAM != 0) ended = true
        // A null sample without the end flag returns true, so read tries again; with the end flag
        // it returns false and read stops. A sample that arrives together with the end flag is
        // still decoded.
        val sampleRef = samplePtr.value ?: return !ended
        val sample = Com(sampleRef)
        try {
            val bufferRef = PointerByReference()
            sample.check(SAMPLE_CONVERT_TO_CONTIGUOUS_BUFFER, bufferRef)
            val buffer = Com(bufferRef.value)
            try {
                val data = PointerByReference()
                val maxLength = IntByReference()
                val currentLength = IntByReference()
                buffer.check(BUFFER_LOCK, data, maxLength, currentLength)
                try {
                    // currentLength is in bytes and each sample is 16 bits, so 4096 bytes give
                    // 2048 shorts. The copy happens while the buffer is locked, before the unlock
                    // in finally.
                    val shorts = data.value.getShortArray(0, currentLength.value / 2)
                    // Больше двух каналов сводим в стерео.
                    pending = if (sourceChannels <= 2) shorts else downmix(shorts)
                    pendingAt = 0
                    pendingLen = pending.size
                } finally {
                    buffer.call(BUFFER_UNLOCK)
                }
            } finally {
                buffer.release()
            }
        } finally {
            sample.release()
        }
        return true
    }

    /** Сведение в стерео: сумма остальных каналов, делённая на (каналов - 1), подмешивается к обеим сторонам. */
    private fun downmix(raw: ShortArray): ShortArray {
        // Take 6 channels with L=1000, R=2000 and four others at 400 each. center is 1600/5 = 320,
        // so the output gives L=(1000+320)/2=660 and R=(2000+320)/2=1160.
        val frames = raw.size / sourceChannels
        val out = ShortArray(frames * 2)
        for (f in 0 until frames) {
            val base = f * sourceChannels
            var center = 0
            for (c in 2 until sourceChannels) center += raw[base + c]
            center /= sourceChannels - 1
            out[2 * f] = ((raw[base] + center) / 2).toShort()
            out[2 * f + 1] = ((raw[base + 1] + center) / 2).toShort()
        }
        return out
    }

    override fun seek(ms: Long) {
        // PROPVARIANT [VT_I8], позиция в единицах по 100 нс.
        val position = Memory(24).apply { clear() }
        position.setShort(0, VT_I8.toShort())
        // For example, 1500 ms becomes 15_000_000 units.
        position.setLong(8, ms * 10_000)
        reader.check(SR_SET_CURRENT_POSITION, GUID_NULL, position)
        // Dropping pending and clearing ended makes the next read fetch from the new position,
        // even after end of stream.
        pendingAt = 0
        pendingLen = 0
        ended = false
    }

    override fun close() = reader.release()

    /** Вызов методов COM-интерфейса по индексу в vtable (stdcall). */
    private class Com(val ptr: Pointer) {
        // Reads the vtable pointer at the start of the object, then the function pointer at index
        // times the pointer size. The object pointer is passed as the first argument ahead of
        // args, and the raw HRESULT is returned.
        fun call(index: Int, vararg args: Any?): Int {
            val vtable = ptr.getPointer(0L)
            val function = Function.getFunction(vtable.getPointer(index.toLong() * Native.POINTER_SIZE), Function.ALT_CONVENTION)
            return function.invokeInt(arrayOf<Any?>(ptr, *args))
        }

        fun check(index: Int, vararg args: Any?) {
            val result = call(index, *args)
            if (result < 0) throw IllegalStateException("Media Foundation: 0x%08x".format(result))
        }

        // Errors are swallowed so release can run in finally and catch blocks without hiding the
        // first exception.
        fun release() {
            try {
                call(2) // IUnknown::Release
            } catch (_: Throwable) {
            }
        }
    }

    private object Mf {
        val readwrite by lazy { NativeLibrary.getInstance("mfreadwrite") }
        val plat by lazy { NativeLibrary.getInstance("mfplat") }
        /**
         * The flag is per thread, so a decoder built on another thread starts COM and Media
         * Foundation there too.
         */
        private val started = ThreadLocal<Boolean>()

        fun start() {
            // COM и Media Foundation запускаются один раз на поток.
            if (started.get() == true) return
            Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED)
            val mfStartup = plat.getFunction("MFStartup")
            hr(
                mfStartup.invokeInt(arrayOf<Any>(MF_VERSION, MFSTARTUP_LITE)),
                "Media Foundation не запустилась",
            )
            // Set only after MFStartup succeeds, so a failed startup is tried again on the next
            // call.
            started.set(true)
        }

        fun hr(code: Int, what: String) {
            if (code < 0) throw IllegalStateException("$what (0x%08x)".format(code))
        }
    }

    private companion object {
        const val MF_VERSION = 0x0002_0070
        const val MFSTARTUP_LITE = 0x1
        const val ENDOFSTREAM = 0x2

        const val ALL_STREAMS = -2  // MF_SOURCE_READER_ALL_STREAMS
        const val FIRST_AUDIO = -3  // MF_SOURCE_READER_FIRST_AUDIO_STREAM
        const val MEDIASOURCE = -1  // MF_SOURCE_READER_MEDIASOURCE

        /**
         * Slot indices into each interface's vtable for Com.call and Com.check, counted from the
         * first slot and including IUnknown's three methods.
         */
        const val SR_SET_STREAM_SELECTION = 4
        const val SR_GET_CURRENT_MEDIA_TYPE = 6
        const val SR_SET_CURRENT_MEDIA_TYPE = 7
        const val SR_SET_CURRENT_POSITION = 8
        const val SR_READ_SAMPLE = 9
        const val SR_GET_PRESENTATION_ATTRIBUTE = 12
        const val ATTR_GET_UINT32 = 7
        const val ATTR_SET_UINT32 = 21
        const val ATTR_SET_GUID = 24
        const val SAMPLE_CONVERT_TO_CONTIGUOUS_BUFFER = 41
        const val BUFFER_LOCK = 3
        const val BUFFER_UNLOCK = 4

        /**
         * Type tags written at offset 0 of the 24-byte PROPVARIANT buffers, with the 64-bit value
         * at offset 8.
         */
        const val VT_I8 = 20
        const val VT_UI8 = 21

        val GUID_NULL: Guid.GUID = Guid.GUID("{00000000-0000-0000-0000-000000000000}")
        val MFMediaType_Audio: Guid.GUID = Guid.GUID("{73647561-0000-0010-8000-00AA00389B71}")
        val MFAudioFormat_PCM: Guid.GUID = Guid.GUID("{00000001-0000-0010-8000-00AA00389B71}")
        val MF_MT_MAJOR_TYPE: Guid.GUID = Guid.GUID("{48eba18e-f8c9-4687-bf11-0a74c9f96a8f}")
        val MF_MT_SUBTYPE: Guid.GUID = Guid.GUID("{f7e34c9a-42e8-4714-b74b-cb29d72c35e5}")
        val MF_MT_AUDIO_BITS_PER_SAMPLE: Guid.GUID = Guid.GUID("{f2deb57f-40fa-4764-aa33-ed4f2d1ff669}")
        val MF_MT_AUDIO_SAMPLES_PER_SECOND: Guid.GUID = Guid.GUID("{5faeeae7-0290-4c31-9e8a-c534f68d9dba}")
        val MF_MT_AUDIO_NUM_CHANNELS: Guid.GUID = Guid.GUID("{37e48bf5-645e-4c5b-89de-ada9e29b696a}")
        val MF_PD_DURATION: Guid.GUID = Guid.GUID("{6c990d33-bb8e-477a-8598-0d5d96fcd88a}")
    }
}
