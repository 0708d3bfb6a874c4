package com.zenmerex.app.core.voice

// Warms the playback route before the first assistant audio: the first PCM clause at each sample
// rate is preceded by 350 ms of exact digital silence on the same output, so route setup doesn't
// clip the opening of speech. stop() forgets the warmed rate, so the next clause is primed again.
internal class SpeechAudioPlayer(private val output: AudioPlayer) : AudioPlayer {
    private var warmedRate: Int? = null
    override fun play(pcm: ShortArray, rate: Int) {
        // An empty clause neither plays nor marks the rate as warmed.
        if (pcm.isEmpty()) return
        if (warmedRate != rate) {
            // Zeroed samples give 350 ms of silence: at 24 000 Hz that is 8 400 samples.
            output.play(ShortArray(rate * 350 / 1000), rate)
            warmedRate = rate
        }
        output.play(pcm, rate)
    }
    override fun drain() = output.drain()
    override fun stop() { warmedRate = null; output.stop() }
    override fun gain(level: Float) = output.gain(level)
}
