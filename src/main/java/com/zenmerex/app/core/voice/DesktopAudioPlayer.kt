package com.zenmerex.app.core.voice

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/** `javax.sound` on the JVM, on the system's default speaker.
 *
 *  The line opens at the first chunk's rate and reopens only when the rate
 *  changes. */
class DesktopAudioPlayer : AudioPlayer {
    @Volatile private var line: SourceDataLine? = null
    private var rate = 0

    /**
     * The same rate reuses the open line; otherwise the old line is closed first. The buffer is
     * rate bytes: at 24000 Hz, 24000 bytes is 12000 frames, or half a second.
     */
    private fun lineFor(rate: Int): SourceDataLine = line.takeIf { it != null && this.rate == rate } ?: run {
        stop()
        val format = AudioFormat(rate.toFloat(), 16, 1, true, false)
        AudioSystem.getSourceDataLine(format)
            .also { it.open(format, rate); it.start() }
            .also { line = it; this.rate = rate }
    }

    override fun play(pcm: ShortArray, rate: Int) {
        val out = lineFor(rate)
        val buffer = ByteArray(pcm.size * 2)
        for (i in pcm.indices) { // little-endian 16-bit
            buffer[2 * i] = pcm[i].toByte()
            buffer[2 * i + 1] = (pcm[i].toInt() shr 8).toByte()
        }
        out.write(buffer, 0, buffer.size)
    }

    override fun drain() { line?.drain() }

    override fun stop() {
        val current = line ?: return
        // Cleared before closing so the next play opens a fresh line. Errors from closing are
        // ignored.
        line = null
        runCatching { current.stop(); current.flush(); current.close() }
    }
}
