package com.zenmerex.desktop.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.desktop.lock.Com
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File

// Media Foundation capture: a webcam (with the default microphone when asked) or a recorded
// file, opened as one source reader that delivers RGB32 pictures and, when there is sound,
// 16-bit PCM.
// COM slots used with Com.call: IMFSourceReader 3 GetStreamSelection, 4 SetStreamSelection,
// 5 GetNativeMediaType, 6 GetCurrentMediaType, 7 SetCurrentMediaType (stream -2 all streams,
// -3 first audio, -4 first video); IMFActivate 33 ActivateObject; IMFCollection 5 AddElement;
// IMFMediaSource 12 Shutdown.
internal object MfCapture {

    fun cameraNames(): List<String> = withCameras { list -> list.map { it.second } }

    // Hands the video capture devices with their names to use, releasing them afterwards;
    // an empty list when none could be enumerated.
    private fun <T> withCameras(use: (List<Pair<Pointer, String>>) -> T): T {
        val attrs = PointerByReference()
        if (Mf.plat.MFCreateAttributes(attrs, 1) != 0 || attrs.value == null) return use(emptyList())
        try {
            Mf.setGuid(
                attrs.value,
                Mf.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE,
                Mf.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_VIDCAP_GUID,
            )
            val array = PointerByReference()
            val count = IntByReference()
            val hr = Mf.devices.MFEnumDeviceSources(attrs.value, array, count)
            if (hr != 0 || array.value == null) {
                if (hr != 0) AppLog.w("Webcam", "MFEnumDeviceSources 0x%08x".format(hr))
                return use(emptyList())
            }
            // The array holds count activation pointers. Null entries are skipped.
            val all = (0 until count.value).mapNotNull { array.value.getPointer(it.toLong() * Native.POINTER_SIZE) }
            try {
                // The activations are released once use returns, so use must take from them what
                // it needs, such as an activated source, before returning.
                return use(all.map { it to (Mf.string(it, Mf.MF_DEVSOURCE_ATTRIBUTE_FRIENDLY_NAME) ?: "") })
            } finally {
                all.forEach(Com::release)
                // The array itself is freed with CoTaskMemFree after its elements are released.
                Ole32.INSTANCE.CoTaskMemFree(array.value)
            }
        } finally {
            Com.release(attrs.value)
        }
    }

    // Opens camera number which in cameraOrder and, when withMic, the default microphone
    // aggregated with it into one source; sound is the preferred (sample rate, channels).
    // Throws CameraError when the camera cannot be opened.
    fun openDevices(
        withMic: Boolean,
        which: Int = 0,
        sound: Pair<Int, Int>? = null,
    ): Opened {
        // Windows privacy settings are checked before any device is enumerated or activated.
        if (WindowsPrivacy.denied("webcam"))
            throw CameraError("Доступ к камере выключен в настройках Windows: «Параметры» → «Конфиденциальность» → «Камера»")
        val opened = ArrayList<Pointer>()
        var mic: Pointer? = null
        return try {
            var named = ""
            val camera = withCameras { cams ->
                val order = cameraOrder(cams.map { it.second })
                if (order.isEmpty())
                    throw CameraError("Камера не найдена")
                // Wraps any integer, negative ones included, onto the ordered cameras. For
                // example, which = -1 with three cameras gives pos = -1, then 2, so the last
                // camera in the order is used.
                val pos = which % order.size
                val index = order[if (pos >= 0) pos else pos + order.size]
                AppLog.i("Webcam", "camera ${index + 1} of ${cams.size}: ${cams[index].second}")
                named = "$index:${cams[index].second}"
                val out = PointerByReference()
                val hr = Com.call(cams[index].first, 33, Mf.IID_IMFMediaSource, out)
                if (hr != 0 || out.value == null) {
                    throw CameraError(CameraWords.of(hr))
                } else out.value
            }
            opened.add(camera)
            var note: String? = null
            if (withMic) {
                note = when {
                    WindowsPrivacy.denied("microphone") -> "Доступ к микрофону выключен в настройках Windows — видео записывается без звука"
                    // The microphone goes into opened as soon as it exists, so a later failure
                    // shuts it down too.
                    microphone()?.also { opened.add(it); mic = it } == null -> "Микрофон не найден — видео записывается без звука"
                    else -> null
                }
            } else {
                note = "Микрофон не включился — видео записывается без звука"
            }
            // One source: the aggregate when there is a microphone, the camera's own when not.
            val source = mic?.let { aggregate(camera, it).also { opened.add(it) } } ?: camera
            // The camera's zoom control, when it has one.
            val zoom = runCatching { CameraZoom.of(camera) }.getOrNull()
            try {
                configure(
                    readerOf(source, mic != null), note, opened.toList(), mic != null, sound, zoom,
                    named,
                )
            } catch (e: Throwable) {
                // The zoom control would belong to Opened, so it is closed here when configure
                // fails. The reader itself is released inside configure.
                zoom?.close()
                throw e
            }
        } catch (e: Throwable) {
            for (p in opened) {
                // Every opened source, including the aggregate, is shut down and then released.
                // runCatching keeps one failing Shutdown from skipping the rest of the list.
                runCatching { Com.call(p, 12) }
                Com.release(p)
            }
            // A camera error raised with a microphone attached is reported as a microphone one.
            if (e is CameraError && mic != null && !e.mic) throw CameraError(e.why, mic = true)
            else throw e
        }
    }

    // A recorded file read through the same reader setup, converted to RGB32 by video
    // processing. Throws when the file cannot be read.
    fun openFile(file: File): Opened {
        val attrs = PointerByReference()
        if (Mf.plat.MFCreateAttributes(attrs, 1) != 0 || attrs.value == null)
            throw CameraError("Видеосообщение не записалось")
        val reader = PointerByReference()
        try {
            // Video processing lets the reader convert the file's pictures to RGB32.
            Mf.setUint32(attrs.value, Mf.MF_SOURCE_READER_ENABLE_VIDEO_PROCESSING, 1)
            val hr = Mf.readwrite.MFCreateSourceReaderFromURL(
                WString(file.absolutePath),
                attrs.value,
                reader
            )
            if (hr != 0 || reader.value == null)
                throw CameraError(Mf.codecWhy(hr))
        } finally {
            Com.release(attrs.value)
        }
        // A file has no device sources, so the returned Opened has nothing to shut down and no
        // microphone.
        return configure(reader.value, null, emptyList(), false)
    }

    // The default audio capture device, or null when there is none.
    private fun microphone(): Pointer? {
        val attrs = PointerByReference()
        if (Mf.plat.MFCreateAttributes(attrs, 2) != 0 || attrs.value == null) return null
        try {
            Mf.setGuid(
                attrs.value,
                Mf.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE,
                Mf.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_AUDCAP_GUID,
            )
            Mf.setUint32(attrs.value, Mf.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_AUDCAP_ROLE, 0)
            val out = PointerByReference()
            val hr = Mf.devices.MFCreateDeviceSource(attrs.value, out)
            if (hr != 0 || out.value == null) {
                AppLog.i("Webcam", "no microphone: 0x%08x".format(hr))
                return null
            }
            return out.value
        } finally {
            Com.release(attrs.value)
        }
    }

    // One source out of the camera and the microphone.
    private fun aggregate(camera: Pointer, mic: Pointer): Pointer {
        val collection = PointerByReference()
        if (Mf.plat.MFCreateCollection(collection) != 0 || collection.value == null)
            throw CameraError("Микрофон не включился — видео записывается без звука", mic = true)
        try {
            Com.call(collection.value, 5, camera)
            Com.call(collection.value, 5, mic)
            val out = PointerByReference()
            val hr = Mf.devices.MFCreateAggregateSource(collection.value, out)
            if (hr != 0 || out.value == null) throw CameraError(CameraWords.of(hr), mic = true)
            return out.value
        } finally {
            Com.release(collection.value)
        }
    }

    private fun readerOf(source: Pointer, mic: Boolean): Pointer {
        val attrs = PointerByReference()
        if (Mf.plat.MFCreateAttributes(attrs, 2) != 0 || attrs.value == null)
            throw CameraError("Камера не включилась", mic)
        try {
            Mf.setUint32(attrs.value, Mf.MF_SOURCE_READER_ENABLE_VIDEO_PROCESSING, 1)
            // Low latency is set together with video processing for live capture. openFile sets
            // only video processing.
            Mf.setUint32(attrs.value, Mf.MF_LOW_LATENCY, 1)
            val reader = PointerByReference()
            val hr = Mf.readwrite.MFCreateSourceReaderFromMediaSource(source, attrs.value, reader)
            if (hr != 0 || reader.value == null)
                throw CameraError(CameraWords.of(hr), mic)
            return reader.value
        } finally {
            Com.release(attrs.value)
        }
    }

    // The reader configured: the video stream selected, RGB32 at the picked native mode,
    // the audio stream selected in PCM when the device has one. The reader is released on failure.
    private fun configure(
        reader: Pointer,
        note: String?,
        sources: List<Pointer>,
        mic: Boolean,
        prefer: Pair<Int, Int>? = null,
        zoom: CameraZoom? = null,
        camera: String = "",
    ): Opened {
        try {
            // All streams are deselected first, so only the video stream and, if it has usable
            // sound, the audio stream deliver samples.
            Com.call(reader, 4, -2, 0)
            if (Com.call(reader, 4, -4, 1) != 0)
                throw CameraError("Камера не найдена", mic)
            val modes = nativeModes(reader)
            val mode = pickCameraMode(modes)
                ?: throw CameraError("Камера не найдена", mic)
            AppLog.i("Webcam", "mode ${mode.width}x${mode.height} %.1f fps ${fourcc(mode.fourcc)} of ${modes.size}".format(
                mode.fps
            ))
            val mt = PointerByReference()
            // The picked native mode is set before RGB32. Video processing then converts from that
            // mode, so the camera runs at the chosen size and rate. Asking for RGB32 alone would
            // leave the native mode to the reader.
            var hr = Com.call(reader, 5, -4, mode.index, mt)
            if (hr != 0 || mt.value == null) throw CameraError(CameraWords.of(hr), mic)
            try {
                hr = Com.call(reader, 7, -4, null, mt.value)
            } finally { Com.release(mt.value) }
            if (hr != 0) throw CameraError(CameraWords.of(hr), mic)
            val video = Mf.mediaType(Mf.MFMediaType_Video, Mf.MFVideoFormat_RGB32)
                ?: throw CameraError("Камера не включилась", mic)
            try {
                hr = Com.call(reader, 7, -4, null, video)
            } finally { Com.release(video) }
            if (hr != 0) throw CameraError(CameraWords.of(hr), mic)
            // Read after RGB32 is set, so the size and stride are those of the converted pictures
            // rather than the native mode.
            val geometry = geometry(reader) ?: throw CameraError("Камера не найдена", mic)
            var sound = if (Com.call(reader, 4, -3, 1) == 0) pcm(reader, prefer) else null
            var said = note
            // No usable sound: the audio stream is deselected, and with a microphone that is said.
            if (sound == null) {
                // Sound is turned off only when the deselect succeeds. The microphone note
                // replaces the earlier one only when a microphone was attached.
                if (Com.call(reader, 4, -3, 0) == 0 && mic)
                    said = "Микрофон не включился — видео записывается без звука"
            }
            val pair = streams(reader)
            if (pair.first < 0) throw CameraError("Камера не найдена", mic)
            // If no audio stream ends up selected, the sound found by pcm is dropped, and Opened
            // gets stream -1 with a zero rate and channel count.
            if (pair.second < 0) sound = null
            AppLog.i("Webcam", "pictures ${geometry.width}x${geometry.height} stride ${geometry.stride} stream ${pair.first}, sound ${sound?.let { "${it.first} Hz × ${it.second} stream ${pair.second}" } ?: "none"}")
            return Opened(
                reader,
                pair.first,
                if (sound != null) pair.second else -1,
                geometry,
                if (mode.fpsNum > 0) mode.fpsNum else 30,
                if (mode.fpsDen > 0) mode.fpsDen else 1,
                sound?.first ?: 0,
                sound?.second ?: 0,
                said,
                sources,
                sources.isNotEmpty(),
                zoom,
                camera,
            )
        } catch (e: Throwable) {
            // The reader is released on any failure. The sources stay with the caller, which shuts
            // them down.
            Com.release(reader)
            throw e
        }
    }

    // Every native mode the video stream offers; an absent value reads as zero, and the
    // enumeration ends at the first index the reader refuses.
    private fun nativeModes(reader: Pointer): List<CameraMode> {
        val modes = ArrayList<CameraMode>()
        // At most 500 modes are read. The loop ends at the first index the reader refuses.
        for (i in 0 until 500) {
            val mt = PointerByReference()
            if (Com.call(reader, 5, -4, i, mt) != 0 || mt.value == null) break
            try {
                // Both attributes pack two 32-bit halves into one value: the high half is width or
                // numerator, the low half height or denominator. For example, 1280x720 is
                // 0x00000500_000002D0.
                val size = Mf.uint64(mt.value, Mf.MF_MT_FRAME_SIZE) ?: 0L
                val rate = Mf.uint64(mt.value, Mf.MF_MT_FRAME_RATE) ?: 0L
                modes.add(
                    CameraMode(
                        i,
                        (size ushr 32).toInt(),
                        (size and 0xffffffffL).toInt(),
                        (rate ushr 32).toInt(),
                        (rate and 0xffffffffL).toInt(),
                        Mf.guidOf(mt.value, Mf.MF_MT_SUBTYPE)?.Data1 ?: 0,
                    )
                )
            } finally {
                Com.release(mt.value)
            }
        }
        return modes
    }

    fun geometry(reader: Pointer): Geometry? {
        val mt = PointerByReference()
        if (Com.call(reader, 6, -4, mt) != 0 || mt.value == null) return null
        try {
            val size = Mf.uint64(mt.value, Mf.MF_MT_FRAME_SIZE) ?: return null
            val width = (size ushr 32).toInt()
            val height = (size and 0xffffffffL).toInt()
            // With no default stride, four bytes per RGB32 pixel are assumed. For example, a width
            // of 640 gives 2560.
            val stride = Mf.uint32(mt.value, Mf.MF_MT_DEFAULT_STRIDE) ?: (width * 4)
            // A zero width or height counts as no geometry.
            return Geometry(width, height, stride).takeIf { it.width > 0 && it.height > 0 }
        } finally {
            Com.release(mt.value)
        }
    }

    // Asks the first audio stream for 16-bit PCM in the preferred format, then 48 kHz mono,
    // 44.1 kHz mono, any rate mono, anything; reads back what was set and keeps it only when it
    // is 44.1 or 48 kHz, one or two channels, 16 bits.
    private fun pcm(reader: Pointer, prefer: Pair<Int, Int>? = null): Pair<Int, Int>? {
        fun ask(rate: Int?, channels: Int?): Boolean {
            val mt = Mf.mediaType(Mf.MFMediaType_Audio, Mf.MFAudioFormat_PCM)
                ?: return false
            try {
                Mf.setUint32(mt, Mf.MF_MT_AUDIO_BITS_PER_SAMPLE, 16)
                if (rate != null) Mf.setUint32(mt, Mf.MF_MT_AUDIO_SAMPLES_PER_SECOND, rate)
                if (channels != null) Mf.setUint32(mt, Mf.MF_MT_AUDIO_NUM_CHANNELS, channels)
                return Com.call(reader, 7, -3, null, mt) == 0
            } finally {
                Com.release(mt)
            }
        }

        // Tries each request in turn and stops at the first the reader accepts. The preferred
        // format comes first only when given.
        if (!(prefer != null && ask(prefer.first, prefer.second) ||
                ask(48000, 1) || ask(44100, 1) || ask(null, 1) || ask(null, null))
        ) return null
        val mt = PointerByReference()
        if (Com.call(reader, 6, -3, mt) != 0 || mt.value == null) return null
        try {
            val rate = Mf.uint32(mt.value, Mf.MF_MT_AUDIO_SAMPLES_PER_SECOND) ?: return null
            val channels = Mf.uint32(mt.value, Mf.MF_MT_AUDIO_NUM_CHANNELS) ?: return null
            // An absent bit depth is taken as the 16 bits that were asked for.
            val bits = Mf.uint32(mt.value, Mf.MF_MT_AUDIO_BITS_PER_SAMPLE) ?: 16
            return (rate to channels)
                .takeIf { rate == 44100 || rate == 48000 }
                ?.takeIf { channels in 1..2 && bits == 16 }
        } finally {
            Com.release(mt.value)
        }
    }

    // Indexes of the first selected video and audio streams, -1 where there is none.
    private fun streams(reader: Pointer): Pair<Int, Int> {
        var video = -1
        var audio = -1
        // At most 64 streams are checked. The loop ends at the first index GetStreamSelection
        // refuses.
        for (index in 0 until 64) {
            val selected = IntByReference()
            if (Com.call(reader, 3, index, selected) != 0) break
            if (selected.value == 0) continue
            val mt = PointerByReference()
            // A selected stream whose current type cannot be read is skipped rather than ending
            // the search.
            if (Com.call(reader, 6, index, mt) != 0 || mt.value == null) continue
            val major = try {
                Mf.guidOf(mt.value, Mf.MF_MT_MAJOR_TYPE)
            } finally {
                Com.release(mt.value)
            }
            when {
                major == Mf.MFMediaType_Video && video < 0 -> video = index
                major == Mf.MFMediaType_Audio && audio < 0 -> audio = index
            }
        }
        return video to audio
    }

    // A subtype's first word as four ASCII characters when it looks like a FourCC, else in hex.
    private fun fourcc(v: Int): String = when {
        // The range test is on the whole value, not on each byte. Bytes are printed low first, so
        // 0x32595559 reads "YUY2".
        v in 0x20202020 until 0x7a7a7a7b ->
            String(ByteArray(4) { (v ushr (8 * it)).toByte() }, Charsets.US_ASCII)
        else -> "#%x".format(v)
    }
}
