package com.zenmerex.app.ui.video

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.people.PeopleFiles
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Recompresses a video before it is sent when that is worth it. A video that cannot
 * be encoded is still delivered as it is.
 */
object VideoSend {
    /** The chosen quality, the default for [prepare]. */
    @Volatile
    var quality: VideoQuality = VideoQuality.P720

    /** Path → notice for the bubble: encode progress or the fallback note. */
    private val _notes = MutableStateFlow<Map<String, String>>(emptyMap())
    val notes: StateFlow<Map<String, String>> = _notes

    /**
     * Video file keys whose encode failed before, so a retry skips the encode at once.
     * The key holds the file length and timestamp, so a changed file is tried again.
     */
    private val failed = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Recompressing is only worth the cycles when it changes something. A clip with
     * no measurable dimensions or duration is never recompressed.
     */
    fun worthIt(probe: VideoProbe, size: Long, quality: VideoQuality): Boolean {
        if (probe.width <= 0 || probe.height <= 0 || probe.durationMs <= 0) return false
        // Below 4 MiB a clip is sent as it is.
        if (size < 4 * 1024 * 1024) return false
        // Bytes times 8000 over milliseconds gives bits per second: 10 MiB over 20 s is 4,194,304,
        // above P720's limit of 3,750,000.
        val bitsPerSecond = size * 8000 / probe.durationMs
        return minOf(probe.width, probe.height) > quality.shortSide ||
            bitsPerSecond > quality.bitrate * 3 / 2
    }

    private fun failureKey(file: File): String = "${file.path}|${file.length()}|${file.lastModified()}"

    /**
     * Returns the compressed copy of [file], or null when the original should be sent
     * as it is.
     *
     * [onNote] receives the notice posted when the encode failed.
     */
    suspend fun prepare(
        file: File,
        quality: VideoQuality = this.quality,
        progress: (Float) -> Unit = {},
        onNote: (String) -> Unit = {},
        // Probing and encoding are injectable; [worthIt] owns the thresholds.
        probe: (File) -> VideoProbe? = { probeVideo(it) },
        encode: suspend (File, File, VideoQuality, (Float) -> Unit) -> Compressed = ::compressVideo,
    ): File? {
        // Assembled videos live next to the source as `name.<quality>.mp4`, marked done by `name.<quality>.done`.
        val cached = VideoQuality.entries.firstNotNullOfOrNull { q ->
            val output = File(file.parentFile, "${file.name}.${q.id}.mp4")
            // A finished copy at any quality is reused, not only one at the requested quality; the
            // done marker shows the mp4 was completed.
            output.takeIf {
                File(file.parentFile, "${file.name}.${q.id}.done").isFile && it.isFile
            }
        }
        if (cached != null) return cached
        val k = file.path
        if (failureKey(file) in failed.value) {
            val note = fallbackNote(file.length())
            _notes.update { it + (k to note) }
            onNote(note)
            return null
        }
        // A fresh attempt drops any note left from an earlier one.
        _notes.update { it - k }
        val probe = probe(file) ?: return null
        if (!worthIt(probe, file.length(), quality)) return null
        val out = File(file.parentFile, "${file.name}.${quality.id}.mp4")
        val done = File(file.parentFile, "${file.name}.${quality.id}.done")
        // A finished copy at this quality needs no new encode.
        if (out.isFile && done.isFile) return out
        // An mp4 without its done marker is incomplete and is removed before encoding again.
        out.delete()
        val ok = try {
            encode(file, out, quality) { fraction ->
                progress(fraction)
                _notes.update {
                    // Fractions outside 0..1 are clamped, so the notice stays between 0% and 100%.
                    it + (k to "Сжимаем видео: ${(fraction.coerceIn(0f, 1f) * 100).toInt()}%")
                }
            }
        } catch (failure: CancellationException) {
            // A cancelled encode leaves a half-written mp4 behind otherwise.
            out.delete()
            _notes.update { it - k }
            throw failure
        } catch (failure: Throwable) {
            AppLog.w("Video", "the encoder failed", failure)
            Compressed.Failed
        }
        // An output that is not smaller is dropped in favour of the original.
        if (ok == Compressed.Made && out.isFile && out.length() > 0 && out.length() < file.length()) {
            _notes.update { it - k }
            // The marker is written only after the output proved smaller, so a later call can rely
            // on it.
            done.writeText(quality.id)
            return out
        }
        out.delete()
        // Only a failed encode leaves a notice; any other outcome clears it.
        val note = (ok == Compressed.Failed).let { if (it) fallbackNote(file.length()) else null }
        // Only a Failed outcome is remembered, so any other result is attempted again next time.
        if (note != null) failed.update { it + failureKey(file) }
        _notes.update { if (note != null) it + (k to note) else it - k }
        if (note != null) onNote(note)
        return null
    }

    /** The video has been sent — its notice ends and its compressed copies are removed. */
    fun done(file: File) {
        _notes.update { it - file.path }
        // The "|" suffix stops another file, whose path merely starts with this one, from losing
        // its failure keys.
        failed.update { keys -> keys.filterNot { it.startsWith(file.path + "|") }.toSet() }
        for (quality in VideoQuality.entries) {
            File(file.parentFile, "${file.name}.${quality.id}.mp4").delete()
            File(file.parentFile, "${file.name}.${quality.id}.done").delete()
        }
    }

    fun fallbackNote(size: Long): String =
        "Видео не сжалось — отправляю как есть, ${PeopleFiles.sizeLabel(size)}"
}
