package com.zenmerex.desktop.video

import androidx.compose.ui.graphics.ImageBitmap
import com.zenmerex.app.ui.video.VideoProbe
import com.zenmerex.desktop.lock.Com
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.ColorMatrix
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint

/**
 * Access to Windows Media Foundation through JNA: the libraries, the GUIDs and the attribute
 * helpers used by the video code. COM objects are called by vtable slot through [Com].
 */
object Mf {

    /** Starts COM on this thread; true when the call succeeded (S_OK or S_FALSE), so the caller
     *  owes a matching `CoUninitialize`. */
    fun comInit(): Boolean = Ole32.INSTANCE.CoInitializeEx(null, 0).toInt().let { it == 0 || it == 1 }

    /** A paint whose colour filter keeps RGB and sets alpha to one, so frames are drawn opaque.
     *  Matrix rows are R, G, B, A, each as (r, g, b, a, bias). */
    fun opaquePaint(): Paint = Paint().apply {
        // MFVideoFormat_RGB32 leaves the fourth byte undefined. This row ignores it and takes
        // alpha from the bias alone.
        colorFilter = ColorFilter.makeMatrix(
            ColorMatrix(
                1f, 0f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f,
                0f, 0f, 0f, 0f, 1f,
            )
        )
    }

    /** The C runtime, only for `memcpy`. */
    interface Crt : Library {
        fun memcpy(dst: Pointer, src: Pointer, n: Long): Pointer
    }

    private val crt: Crt by lazy { Native.load("msvcrt", Crt::class.java) }

    /** Copies [n] bytes from [src] to [dst]. */
    fun copy(dst: Pointer, src: Pointer, n: Long) {
        // memcpy needs [dst] and [src] not to overlap, and both must hold at least [n] bytes.
        crt.memcpy(dst, src, n)
    }

    /** `mfplat`: startup and factories of empty `IMF*` objects. */
    interface Plat : Library {
        fun MFStartup(version: Int, flags: Int): Int
        fun MFCreateAttributes(attributes: PointerByReference, size: Int): Int
        fun MFCreateMediaType(type: PointerByReference): Int
        fun MFCreateSample(sample: PointerByReference): Int
        fun MFCreateMemoryBuffer(maxLength: Int, buffer: PointerByReference): Int
        fun MFCreateCollection(collection: PointerByReference): Int
    }

    /**
     * Loading happens on first use and throws there if the library is missing.
     */
    val plat: Plat by lazy { Native.load("mfplat", Plat::class.java) }

    /** `mfreadwrite`: source readers and the sink writer. */
    interface ReadWrite : Library {
        fun MFCreateSourceReaderFromURL(url: WString, attributes: Pointer?, reader: PointerByReference): Int

        fun MFCreateSourceReaderFromMediaSource(source: Pointer, attributes: Pointer?, reader: PointerByReference): Int

        fun MFCreateSinkWriterFromURL(url: WString, byteStream: Pointer?, attributes: Pointer?, writer: PointerByReference): Int
    }

    val readwrite: ReadWrite by lazy { Native.load("mfreadwrite", ReadWrite::class.java) }

    /** `mf`: device sources and the aggregate source. */
    interface Devices : Library {
        fun MFEnumDeviceSources(attributes: Pointer, activates: PointerByReference, count: IntByReference): Int

        fun MFCreateDeviceSource(attributes: Pointer, source: PointerByReference): Int

        fun MFCreateAggregateSource(collection: Pointer, source: PointerByReference): Int
    }

    val devices: Devices by lazy { Native.load("mf", Devices::class.java) }

    /**
     * Volatile, so a message set on the thread that first reads ready is seen by others.
     */
    @Volatile var why: String? = null

    @Volatile var lastWhy: String? = null

    /** Whether Media Foundation can be started here; sets [why] when it cannot. */
    val ready: Boolean by lazy {
        // Other systems never try to load the Windows libraries.
        val os = System.getProperty("os.name", "")
        if (!os.startsWith("Windows")) {
            why = "Видео здесь не показывается"
            return@lazy false
        }
        // MF_VERSION, MFSTARTUP_LITE
        runCatching { plat.MFStartup(0x00020070, 1) == 0 }.getOrElse { false }.also {
            if (!it) {
                why = "В Windows нет компонента «Media Foundation» — видео не показывается"
            }
        }
    }

    // -- GUIDs ------------------------------------------------------------------------------------

    fun guid(s: String) = Guid.GUID.fromString(s)

    val GUID_NULL: Guid.GUID = Guid.GUID()

    val IID_IMF2DBuffer = guid("{7DC9D5F9-9ED9-44ec-9BBF-0600BB589FBB}")
    val IID_IMF2DBuffer2 = guid("{33ae5ea6-4316-436f-8ddd-d73d22f829ec}")

    // -- MF_SOURCE_READER_* ------------------------------------------------------------------------

    val MF_SOURCE_READER_ENABLE_VIDEO_PROCESSING = guid("{fb394f3d-ccf1-42ee-bbb3-f9b845d5681d}")

    // -- major type, subtypes ----------------------------------------------------------------------

    val MF_MT_MAJOR_TYPE = guid("{48eba18e-f8c9-4687-bf11-0a74c9f96a8f}")
    val MF_MT_SUBTYPE = guid("{f7e34c9a-42e8-4714-b74b-cb29d72c35e5}")
    val MF_MT_FRAME_SIZE = guid("{1652c33d-d6b2-4012-b834-72030849a37d}")
    val MF_MT_DEFAULT_STRIDE = guid("{644b4e48-1e02-4516-b0eb-c01ca9d49ac6}")
    val MF_MT_MINIMUM_DISPLAY_APERTURE = guid("{d7388766-18fe-48c6-a177-ee894867c8c4}")
    val MF_MT_VIDEO_ROTATION = guid("{c380465d-2271-428c-9b83-ecea3b4a85c1}")
    val MF_MT_AUDIO_NUM_CHANNELS = guid("{37e48bf5-645e-4c5b-89de-ada9e29b696a}")
    val MF_MT_AUDIO_SAMPLES_PER_SECOND = guid("{5faeeae7-0290-4c31-9e8a-c534f68d9dba}")
    val MF_MT_AUDIO_BITS_PER_SAMPLE = guid("{f2deb57f-40fa-4764-aa33-ed4f2d1ff669}")

    /** UINT64 in hundred-nanosecond units. */
    val MF_PD_DURATION = guid("{6c990d33-bb8e-477a-8598-0d5d96fcd88a}")

    val MFMediaType_Video = guid("{73646976-0000-0010-8000-00AA00389B71}")
    val MFMediaType_Audio = guid("{73647561-0000-0010-8000-00AA00389B71}")

    val MFVideoFormat_RGB32 = guid("{00000016-0000-0010-8000-00AA00389B71}")
    val MFAudioFormat_PCM = guid("{00000001-0000-0010-8000-00AA00389B71}")

    // -- camera ------------------------------------------------------------------------------------

    val IID_IMFMediaSource = guid("{279a808d-aec7-40c8-9c6b-a6b492c78a66}")
    val MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE = guid("{c60ac5fe-252a-478f-a0ef-bc8fa5f7cad3}")
    val MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_VIDCAP_GUID = guid("{8ac3587a-4ae7-42d8-99e0-0a6013eef90f}")

    val MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_AUDCAP_GUID = guid("{14dd9a1c-7cff-41be-b1b9-ba1ac6ecb571}")
    val MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_AUDCAP_ROLE = guid("{bc9d118e-8c67-4a18-85d4-12d300400552}")
    val MF_DEVSOURCE_ATTRIBUTE_FRIENDLY_NAME = guid("{60d0e559-52f8-4fa2-bbce-acdb34a8ec01}")

    val MF_LOW_LATENCY = guid("{9c27891a-ed7a-40e1-88e8-b22727a024ee}")

    // -- writing an MP4 file -----------------------------------------------------------------------

    val MF_TRANSCODE_CONTAINERTYPE = guid("{150ff23f-4abc-478b-ac4f-e1916fba1cca}")
    val MF_MT_FRAME_RATE = guid("{c459a2e8-3d2c-4e44-b132-fee5156c7bb0}")
    val MF_MT_PIXEL_ASPECT_RATIO = guid("{c6376a1e-8d0a-4027-be45-6d9a0ad39bb6}")
    val MF_MT_INTERLACE_MODE = guid("{e2724bb8-e676-4806-b4b2-a8d6efb44ccd}")
    val MF_MT_AVG_BITRATE = guid("{20332624-fb0d-4d9e-bd0d-cbf6786c102e}")
    val MF_MT_MPEG2_PROFILE = guid("{ad76a80b-2d5c-4e0b-b375-64e520137036}")
    val MF_MT_AUDIO_AVG_BYTES_PER_SECOND = guid("{1aab75c8-cfef-451c-ab95-ac034b8e1731}")
    val MF_MT_AUDIO_BLOCK_ALIGNMENT = guid("{322de230-9eeb-43bd-ab7a-ff412251541d}")
    val MF_MT_AAC_PAYLOAD_TYPE = guid("{bfbabe79-7434-4d1c-94f0-72a3b9e17188}")
    val MF_MT_AAC_AUDIO_PROFILE_LEVEL_INDICATION = guid("{7632f0e6-9538-4d61-acda-ea29c8c14456}")
    val MF_MT_ALL_SAMPLES_INDEPENDENT = guid("{c9173739-5e56-461c-b713-46fb995cb95f}")
    val MFTranscodeContainerType_MPEG4 = guid("{dc6cd05d-b9d0-40ef-bd35-fa622c1ab28a}")
    val MFVideoFormat_H264 = guid("{34363248-0000-0010-8000-00AA00389B71}")
    val MFAudioFormat_AAC = guid("{00001610-0000-0010-8000-00AA00389B71}")

    // -- source reader stream indices and flags ----------------------------------------------------

    const val FIRST_VIDEO = -4
    const val FIRST_AUDIO = -3
    const val ALL_STREAMS = -2
    /**
     * Both names share the value 0xFFFFFFFE. Which meaning applies depends on the method receiving
     * it.
     */
    const val ANY_STREAM = -2
    const val MEDIASOURCE = -1

    /**
     * These are bit flags and may be set together in one stream-flags value.
     */
    const val READERF_ERROR = 1
    const val READERF_ENDOFSTREAM = 2
    const val READERF_CURRENTMEDIATYPECHANGED = 32
    const val READERF_STREAMTICK = 256

    // -- attribute helpers (IMFAttributes vtable slots) --------------------------------------------

    /** A new media type with its major type and subtype set, or null. */
    fun mediaType(major: Guid.GUID, sub: Guid.GUID): Pointer? {
        val t = PointerByReference()
        if (plat.MFCreateMediaType(t) == 0 && t.value != null) {
            // Slot 24 is SetGUID.
            Com.call(t.value, 24, MF_MT_MAJOR_TYPE, major)
            Com.call(t.value, 24, MF_MT_SUBTYPE, sub)
            // The reference from MFCreateMediaType passes to the caller, who must release it.
            return t.value
        }
        return null
    }

    fun setUint32(attrs: Pointer, key: Guid.GUID, v: Int): Int = Com.call(attrs, 21, key, v)

    fun setUint64(attrs: Pointer, key: Guid.GUID, v: Long): Int = Com.call(attrs, 22, key, v)

    fun setGuid(attrs: Pointer, key: Guid.GUID, v: Guid.GUID): Int = Com.call(attrs, 24, key, v)

    fun uint32(attrs: Pointer, key: Guid.GUID): Int? {
        val v = IntByReference()
        // Vtable slots on IMFAttributes are 7 GetUINT32, 8 GetUINT64, 10 GetGUID, 13
        // GetAllocatedString, 15 GetBlob, 21 SetUINT32, 22 SetUINT64 and 24 SetGUID.
        return if (Com.call(attrs, 7, key, v) == 0) v.value else null
    }

    fun uint64(attrs: Pointer, key: Guid.GUID): Long? {
        val v = LongByReference()
        return if (Com.call(attrs, 8, key, v) == 0) v.value else null
    }

    fun guidOf(attrs: Pointer, key: Guid.GUID): Guid.GUID? {
        val v = Guid.GUID()
        return if (Com.call(attrs, 10, key, v) == 0) v else null
    }

    /** `GetAllocatedString`; the returned buffer is freed here. */
    fun string(attrs: Pointer, key: Guid.GUID): String? {
        val v = PointerByReference()
        val n = IntByReference()
        if (Com.call(attrs, 13, key, v, n) == 0 && v.value != null) {
            try {
                // The wide string is copied into a JVM String before the finally block frees the
                // native buffer.
                return v.value.getWideString(0)
            } finally {
                // The buffer is freed even when reading it throws.
                Ole32.INSTANCE.CoTaskMemFree(v.value)
            }
        }
        return null
    }

    /** Packs two 32-bit values into one 64-bit attribute value, [hi] in the upper half. */
    fun pair(hi: Int, lo: Int): Long = hi.toLong().shl(32) or lo.toLong().and(0xFFFF_FFFFL)

    /** The minimum display aperture of a media type (an `MFVideoArea` blob), or null. */
    fun aperture(type: Pointer): Area? {
        val m = Memory(16).apply { clear() }
        val got = IntByReference()
        // Slot 15 is GetBlob. Anything shorter than the full 16-byte MFVideoArea is treated as
        // absent.
        if (Com.call(type, 15, MF_MT_MINIMUM_DISPLAY_APERTURE, m, 16, got) == 0 && got.value >= 16) {
            // MFVideoArea is two MFOffset values followed by a SIZE. Each MFOffset is a 16-bit
            // fraction, then a 16-bit integer value, so only the integer parts at bytes 2 and 6
            // are read. The width and height are 32-bit values at bytes 8 and 12.
            return Area(m.getShort(2).toInt(), m.getShort(6).toInt(), m.getInt(8), m.getInt(12))
        }
        return null
    }

    /** Duration of the reader's media in milliseconds, 0 when unknown. Reads a PROPVARIANT
     *  through `IMFSourceReader::GetPresentationAttribute`. */
    fun duration(reader: Pointer): Long {
        val v = Memory(24).apply { clear() }
        // Slot 12 is GetPresentationAttribute. MEDIASOURCE (-1) asks the source itself rather than
        // one of its streams.
        if (Com.call(reader, 12, MEDIASOURCE, MF_PD_DURATION, v) != 0) {
            return 0L
        }
        // A PROPVARIANT has an 8-byte header (type and reserved words), so the UINT64 sits at
        // offset 8. It is in 100 ns units, so dividing by 10000 gives milliseconds, e.g.
        // 1234567890 becomes 123456 ms.
        return v.getLong(8) / 10000
    }

    /** A message for a failed HRESULT when opening a video. */
    fun codecWhy(hr: Int): String = when (hr) {
        // HRESULTs are signed Ints, so the hex literals are converted to match. The fallback
        // prints them unsigned, e.g. -2147024894 prints as 80070002.
        0x80070002.toInt(), 0x80070003.toInt() -> "Файл не найден"
        0xC00D36B4.toInt(), 0xC00D36C4.toInt(), 0xC00D3E8C.toInt(), 0xC00D5212.toInt() ->
            "Этот формат видео Windows не показывает (для видео с iPhone нужны «Расширения для видео HEVC» из Microsoft Store) — его можно открыть в другом приложении"
        else -> "Видео не открылось (0x%08x)".format(hr)
    }

    /** Duration, shown size and a cover of at most [side] pixels for a video file, or null. */
    fun probe(file: File, side: Int): VideoProbe? {
        // ready is checked before comInit, so a machine without Media Foundation never starts COM.
        if (!ready) return null
        val com = comInit()
        val r = Reader.video(file) ?: run {
            // The try block has not been entered yet, so COM is undone here on this early return.
            if (com) Ole32.INSTANCE.CoUninitialize()
            return null
        }
        try {
            var cover: ImageBitmap? = null
            r.read()?.use { s ->
                val bmp = Bitmap().apply {
                    // The bitmap is sized to the decoded frame rather than the shown area. BGRA
                    // byte order matches RGB32 in memory.
                    allocPixels(ImageInfo(r.width, r.height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE))
                }
                try {
                    if (s.copyInto(bmp, r.geometry)) {
                        cover = Covers.scaled(bmp, r.area, r.rotation, side)
                    }
                } finally {
                    // The full-size frame bitmap is closed even if scaling throws.
                    bmp.close()
                }
            }
            // The cover stays null when no sample was read or the copy failed. Duration and size
            // are still returned.
            return VideoProbe(r.durationMs, r.shownWidth, r.shownHeight, cover)
        } finally {
            // The reader is released before CoUninitialize, while COM is still running on this
            // thread.
            r.close()
            if (com) Ole32.INSTANCE.CoUninitialize()
        }
    }
}
