package com.zenmerex.app.ui.people

import com.zenmerex.app.core.voice.ImaAdpcm
import java.io.File

object VoiceMaker {
    /**
     * Turn the raw recording into a sending-ready clip: decode to PCM,
     * encode to IMA ADPCM WAV, and sample the amplitude into a small waveform.
     * Null if the capture produced nothing usable or is shorter than 500 ms.
     */
    fun make(wav: File): VoiceClip? = runCatching {
        val bytes = wav.readBytes()
        val pcm = ImaAdpcm.readPcmWav(bytes) ?: return null
        // Sample count over rate, e.g. 8000 samples at 16000 Hz gives 500 ms.
        val ms = (pcm.samples.size * 1000L / pcm.rate).toInt()
        if (ms < 500) return null

        // 40 peak-amplitude bars.
        val bars = 40
        // Integer division, so up to 39 trailing samples fall outside every bar.
        val per = (pcm.samples.size / bars).coerceAtLeast(1)
        val wave = ByteArray(bars) {
            var p = 0
            for (i in it * per until minOf((it + 1) * per, pcm.samples.size)) {
                p = maxOf(p, kotlin.math.abs(pcm.samples[i].toInt()))
            }
            // sqrt so quiet passages stay visible; floor so a line is a line.
            (kotlin.math.sqrt(p / 32768.0) * 255).toInt().coerceIn(8, 255).toByte()
        }
        val adpcm = ImaAdpcm.encodeWav(pcm.samples, pcm.rate)
        VoiceClip(adpcm, ms, wave)
    }.getOrNull()
}
