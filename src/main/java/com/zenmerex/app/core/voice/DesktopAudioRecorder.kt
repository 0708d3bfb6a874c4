package com.zenmerex.app.core.voice

import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.log10

/**
 * Desktop-side [AudioRecorder]: a [TargetDataLine] in 16 kHz mono PCM16 → WAV.
 */
class DesktopAudioRecorder(
    private val dir: File,
    private val limitBytes: Int = 19_200_000,
) : AudioRecorder {

    /**
     * Signed little-endian PCM16 mono at 16 kHz is 32,000 bytes/s. So 3,200 bytes is 100 ms, and
     * the default limit of 19,200,000 bytes is 600 s.
     */
    private val format = AudioFormat(16_000f, 16, 1, true, false)
    private var line: TargetDataLine? = null
    private var reader: Thread? = null
    private var writer: PcmWavWriter? = null
    @Volatile private var peak = 0
    @Volatile private var lost: String? = null
    private var startedAt = 0L

    override var file: File? = null
        private set

    /** The mic stopped delivering data, or the writer failed mid-record. */
    override val failure: String?
        get() = lost ?: writer?.failure

    override val elapsedMs: Long
        get() = if (line != null) System.currentTimeMillis() - startedAt else 0L

    override val isRecording: Boolean
        get() = line != null

    override fun start(): File {
        // Starting again closes any recording still open.
        stopQuietly()
        dir.mkdirs()
        val rec = File(dir, "rec-${System.currentTimeMillis()}.wav")
        val l = AudioSystem.getTargetDataLine(format)
        l.open(format)
        val w = try {
            PcmWavWriter(rec, limitBytes)
        } catch (e: Exception) {
            l.close()           // don't leak an opened line when the output can't be opened
            throw e
        }
        l.start()
        peak = 0
        lost = null
        line = l
        writer = w
        file = rec
        startedAt = System.currentTimeMillis()
        reader = thread(isDaemon = true, name = "dictation") {
            val buf = ByteArray(3200)   // ~100 ms of audio per block
            while (true) {
                val n = l.read(buf, 0, buf.size)
                if (n <= 0) {
                    // Only flag a stall if the line wasn't stopped on purpose.
                    if (line === l) {
                        lost = "Микрофон перестал отвечать — запись остановлена, записанное сохранено"
                    }
                    break
                }
                var max = 0
                for (i in 0 until n - 1 step 2) {
                    // The high byte is at i+1 because the data is little-endian. Masking the low
                    // byte stops sign extension, and toShort restores the sample's sign.
                    max = maxOf(max, abs(((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort().toInt()))
                }
                peak = max
                w.write(buf, 0, n - n % 2)   // keep whole 16-bit samples
                if (w.failure != null) break  // writer failed → stop capturing
            }
        }
        return rec
    }

    /** Normalized recent peak `0f..1f` for the recording UI. */
    override fun level(): Float {
        val p = peak
        if (p <= 0 || line == null) return 0f
        // A peak of 164 gives about -46 dB, so the level is 0.08. Peaks below about 104 clamp to
        // 0.
        val db = 20 * log10(p / 32767.0)              // ≈ -50 (silence) .. 0 (full scale)
        return ((db + 50) / 50).toFloat().coerceIn(0f, 1f)
    }

    override fun stop(): File? {
        if (!release()) return null
        return file?.takeIf { it.length() > 44 }   // a bare WAV header is 44 bytes — no audio captured
    }

    override fun stopQuietly() {
        release()
    }

    /** Tear down the line + writer. Returns true if a recording was actually open and is now closed. */
    private fun release(): Boolean {
        val l = line ?: return false
        // Cleared before closing the line so the reader thread sees `line !== l` and ends without
        // reporting a stall.
        line = null
        // stop()+close() release the mic and unblock the reader thread.
        runCatching { l.stop(); l.close() }
        // The join is capped at 1 s so a stuck reader cannot hang the caller. The writer is closed
        // only after this, so a reader that exits in time has finished its last write.
        reader?.join(1000)
        reader = null
        val w = writer
        writer = null
        w?.close()
        // A writer failure becomes the failure unless one was already recorded.
        if (lost == null) lost = w?.failure
        return true
    }
}
