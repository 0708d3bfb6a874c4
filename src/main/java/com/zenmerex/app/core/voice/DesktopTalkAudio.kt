package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread

/**
 * Talk-mode sound on the desktop through `javax.sound`: the microphone [input] and the speakers
 * [output] picked in the settings (by name, read at each start), else the system's own. The JVM
 * has no echo canceller or noise suppressor, so every chain is plain.
 */
class DesktopTalkAudio(
    private val input: () -> String?,
    private val output: () -> String?,
) : TalkAudio {
    /** 16 kHz mono PCM16, the rate the talk's endpointer and phrases use. */
    private val micFormat = AudioFormat(16_000f, 16, 1, true, false)
    @Volatile private var mic: TargetDataLine? = null
    @Volatile private var lost: (String) -> Unit = {}

    override val devices: TalkDevices get() = DesktopAudioDevices

    override val player: AudioPlayer = object : AudioPlayer {
        @Volatile private var line: SourceDataLine? = null
        private var rate = 0
        @Volatile private var level = 1f

        private fun lineFor(rate: Int): SourceDataLine = line.takeIf { it != null && this.rate == rate } ?: run {
            stop()
            val format = AudioFormat(rate.toFloat(), 16, 1, true, false)
            val mixer = DesktopAudioDevices.mixer(output(), input = false)
            (if (mixer != null) AudioSystem.getSourceDataLine(format, mixer) else AudioSystem.getSourceDataLine(format))
                .also { it.open(format, rate); it.start() }
                .also { line = it; this.rate = rate }
        }

        override fun play(pcm: ShortArray, rate: Int) {
            val out = lineFor(rate)
            val buffer = ByteArray(pcm.size * 2)
            for (i in pcm.indices) { // little-endian 16-bit, scaled by the gain
                val s = (pcm[i] * level).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                buffer[2 * i] = s.toByte()
                buffer[2 * i + 1] = (s shr 8).toByte()
            }
            out.write(buffer, 0, buffer.size)
        }

        override fun drain() { line?.drain() }

        override fun stop() {
            val current = line ?: return
            line = null
            runCatching { current.stop(); current.flush(); current.close() }
        }

        override fun playedFrames(): Long? = line?.longFramePosition

        override fun gain(level: Float) { this.level = level }
    }

    override fun start(mode: TalkAudio.MicMode, echoCanceller: Boolean, onSamples: (ShortArray) -> Unit): TalkAudio.Info {
        stop()
        val picked = DesktopAudioDevices.micToOpen(input())
        val mixer = DesktopAudioDevices.mixer(picked, input = true)
        val line = (if (mixer != null) AudioSystem.getTargetDataLine(micFormat, mixer) else AudioSystem.getTargetDataLine(micFormat))
        line.open(micFormat)
        line.start()
        mic = line
        thread(isDaemon = true, name = "talk-mic") {
            val buf = ByteArray(640) // 20 ms
            while (true) {
                val n = line.read(buf, 0, buf.size)
                if (n <= 0) {
                    // A line stopped on purpose is no longer [mic]; any other end is a lost mic.
                    if (mic === line) {
                        AppLog.w("Talk", "the microphone stopped delivering")
                        lost("Микрофон перестал отвечать")
                    }
                    break
                }
                onSamples(ShortArray(n / 2) { i -> ((buf[2 * i + 1].toInt() shl 8) or (buf[2 * i].toInt() and 0xFF)).toShort() })
            }
        }
        return TalkAudio.Info(echoCanceller = false, noiseSuppressor = false)
    }

    override fun setMic(mode: TalkAudio.MicMode, echoCanceller: Boolean): TalkAudio.Info =
        TalkAudio.Info(echoCanceller = false, noiseSuppressor = false)

    override fun stop() {
        val line = mic ?: return
        mic = null
        runCatching { line.stop(); line.close() }
    }

    override fun onInterrupted(listener: (spoken: String) -> Unit) { lost = listener }
}
