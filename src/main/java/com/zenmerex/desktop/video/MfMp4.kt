/*
 * Opens a Media Foundation sink writer that writes an MP4 file from uncompressed video frames and
 * optional 16-bit PCM audio. open creates an attribute store that selects the MPEG-4 container and
 * creates the writer for the file path. It then adds the video track and, if requested, the audio
 * track through stream, which pairs each encoded output type with its uncompressed input type.
 * BeginWriting is called only after every track is added. If a later step fails once the writer
 * exists, the writer is released and the file is deleted.
 */
package com.zenmerex.desktop.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.desktop.lock.Com
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File

/**
 * Писатель MP4 через Media Foundation: H.264 в Baseline или Main,
 * звук AAC. Здесь лишь описание дорожек и их открытие.
 */
object MfMp4 {

    /**
     * Output and input types share the size and frame rate. input is the subtype GUID of the
     * frames supplied, and a nonzero rotation is set on both types.
     */
    class Video(val width: Int, val height: Int, val fpsNum: Int, val fpsDen: Int,
                val bitrate: Int, val profile: Int, val input: Guid.GUID,
                /** Шаг строки входных пикселей; null — атрибут не ставится. */
                val stride: Int? = null, val rotation: Int = 0)

    /** PCM на входе и AAC на выходе; bytesPerSecond — для выходного AAC. */
    class Audio(val rate: Int, val channels: Int, val bytesPerSecond: Int)

    /**
     * writer passes to the caller unreleased; video and audio are stream indices, and audio is -1
     * when there is no audio track.
     */
    class Opened(val writer: Pointer, val video: Int, val audio: Int)

    /**
     * Values written into MF_MT_MPEG2_PROFILE of the H.264 output type.
     */
    const val PROFILE_MAIN = 77
    const val PROFILE_BASELINE = 66

    /**
     * Создать выходной файл и поток записи. Звуковая дорожка необязательна.
     * При неудаче файл стирается, а писатель освобождается.
     */
    fun open(file: File, video: Video, audio: Audio?, tag: String): Opened? {
        val pa = PointerByReference()
        // Failure here returns null before any file exists, without setting Mf.lastWhy.
        if (Mf.plat.MFCreateAttributes(pa, 1) != 0 || pa.value == null) return null
        val ow = PointerByReference()
        try {
            // The attribute store is released in the finally below on both success and failure.
            Mf.setGuid(pa.value, Mf.MF_TRANSCODE_CONTAINERTYPE, Mf.MFTranscodeContainerType_MPEG4)
            val hr = Mf.readwrite.MFCreateSinkWriterFromURL(WString(file.absolutePath), null, pa.value, ow)
            if (hr != 0 || ow.value == null) {
                Mf.lastWhy = "Не удалось начать запись видео (0x%08x)".format(hr); return null
            }
        } finally { Com.release(pa.value) }
        val writer = ow.value
        var ok = false
        try {
            // A null from stream returns here with ok still false, so the finally releases the
            // writer and deletes the file.
            val v = stream(writer, videoOut(video), videoIn(video), tag) ?: return null
            val a = if (audio != null) stream(writer, audioOut(audio), audioIn(audio), tag) ?: return null else -1
            val hrBegin = Com.call(writer, 5)              // BeginWriting
            if (hrBegin != 0) {
                AppLog.w(tag, "BeginWriting 0x%08x".format(hrBegin))
                Mf.lastWhy = "Windows не смог записать видео (0x%08x)".format(hrBegin); return null
            }
            // Set only after BeginWriting succeeds, so the finally keeps the writer alive for the
            // caller.
            ok = true
            return Opened(writer, v, a)
        } finally {
            if (!ok) { Com.release(writer); file.delete() }
        }
    }

    /** Добавить дорожку и связать её с типом входного потока. Оба типа освобождаются здесь. */
    private fun stream(writer: Pointer, out: Pointer?, input: Pointer?, tag: String): Int? {
        // Releases whichever type was built, so neither leaks when building the other failed; this
        // path sets no Mf.lastWhy.
        if (out == null || input == null) { if (out != null) Com.release(out); if (input != null) Com.release(input); return null }
        val idx = IntByReference()
        try {
            var hr = Com.call(writer, 3, out, idx)         // AddStream
            // SetInputMediaType runs only if AddStream succeeded; a failure in either call gives
            // the same message.
            if (hr == 0) hr = Com.call(writer, 4, idx.value, input, null)   // SetInputMediaType
            if (hr != 0) {
                AppLog.w(tag, "stream 0x%08x".format(hr)); Mf.lastWhy = "Windows не смог записать видео (0x%08x)".format(hr)
                return null
            }
            return idx.value
        } finally { Com.release(out); Com.release(input) }
    }

    private fun videoType(sub: Guid.GUID, v: Video): Pointer? {
        val t = Mf.mediaType(Mf.MFMediaType_Video, sub) ?: return null
        Mf.setUint32(t, Mf.MF_MT_INTERLACE_MODE, 2)    // progressive
        // Size and rate are given as pairs, for example 1280 and 720, or 30000 and 1001 for a rate
        // of 30000/1001; the pixel aspect is square.
        Mf.setUint64(t, Mf.MF_MT_FRAME_SIZE, Mf.pair(v.width, v.height))
        Mf.setUint64(t, Mf.MF_MT_FRAME_RATE, Mf.pair(v.fpsNum, v.fpsDen))
        Mf.setUint64(t, Mf.MF_MT_PIXEL_ASPECT_RATIO, Mf.pair(1, 1))
        return t
    }

    private fun videoOut(v: Video): Pointer? {
        val t = videoType(Mf.MFVideoFormat_H264, v) ?: return null
        Mf.setUint32(t, Mf.MF_MT_AVG_BITRATE, v.bitrate)
        Mf.setUint32(t, Mf.MF_MT_MPEG2_PROFILE, v.profile)
        if (v.rotation != 0) Mf.setUint32(t, Mf.MF_MT_VIDEO_ROTATION, v.rotation)
        return t
    }

    private fun videoIn(v: Video): Pointer? {
        val t = videoType(v.input, v) ?: return null
        v.stride?.let { Mf.setUint32(t, Mf.MF_MT_DEFAULT_STRIDE, it) }
        // Marks every input sample as independent of the others.
        Mf.setUint32(t, Mf.MF_MT_ALL_SAMPLES_INDEPENDENT, 1)
        if (v.rotation != 0) Mf.setUint32(t, Mf.MF_MT_VIDEO_ROTATION, v.rotation)
        return t
    }

    private fun audioOut(a: Audio): Pointer? {
        val t = Mf.mediaType(Mf.MFMediaType_Audio, Mf.MFAudioFormat_AAC) ?: return null
        Mf.setUint32(t, Mf.MF_MT_AUDIO_BITS_PER_SAMPLE, 16)
        Mf.setUint32(t, Mf.MF_MT_AUDIO_SAMPLES_PER_SECOND, a.rate)
        Mf.setUint32(t, Mf.MF_MT_AUDIO_NUM_CHANNELS, a.channels)
        Mf.setUint32(t, Mf.MF_MT_AUDIO_AVG_BYTES_PER_SECOND, a.bytesPerSecond)
        Mf.setUint32(t, Mf.MF_MT_AAC_PAYLOAD_TYPE, 0)
        Mf.setUint32(t, Mf.MF_MT_AAC_AUDIO_PROFILE_LEVEL_INDICATION, 0x29)
        return t
    }

    private fun audioIn(a: Audio): Pointer? {
        val t = Mf.mediaType(Mf.MFMediaType_Audio, Mf.MFAudioFormat_PCM) ?: return null
        Mf.setUint32(t, Mf.MF_MT_AUDIO_BITS_PER_SAMPLE, 16)
        Mf.setUint32(t, Mf.MF_MT_AUDIO_SAMPLES_PER_SECOND, a.rate)
        Mf.setUint32(t, Mf.MF_MT_AUDIO_NUM_CHANNELS, a.channels)
        // One 16-bit sample per channel: stereo gives a block of 2*2=4 bytes, and at 48000 Hz that
        // is 48000*2*2=192000 bytes per second.
        Mf.setUint32(t, Mf.MF_MT_AUDIO_BLOCK_ALIGNMENT, a.channels * 2)
        Mf.setUint32(t, Mf.MF_MT_AUDIO_AVG_BYTES_PER_SECOND, a.rate * a.channels * 2)
        return t
    }
}
