package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.voice.MachineTalk.Event
import com.zenmerex.app.core.voice.MachineTalk.Phase
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class Talk(
    private val speech: Speech,
    private val freshTicket: suspend () -> String?,
    options: TalkOptions = TalkOptions(),
) {
    private val audio: TalkAudio = options.audio ?: AudioParts()

    private val _phase = MutableStateFlow(Phase.Listening)
    @Volatile private var nodePhase = Phase.Listening

    private val _lines = MutableStateFlow<List<TalkLine>>(emptyList())
    private val _notice = MutableStateFlow<String?>(null)
    private val _voice = MutableStateFlow<String?>(null)
    private val _heard = MutableStateFlow("")
    private val _muted = MutableStateFlow(options.muted)

    /** Speech chunks waiting to be played, in order. */
    private val sounds = Channel<MachineTalk.Event.Say>(Channel.UNLIMITED)

    /** Signalled when a reply starts sounding and when playback falls quiet. */
    private val beat = Channel<Unit>(Channel.CONFLATED)

    private val gate = EchoGate()
    /** The echo check in progress, if any; dropped when the output is silenced. */
    @Volatile private var checking: Check? = null
    /** Each queued sentence's index, first frame and length in the output stream. */
    private val written = ArrayList<Triple<Int, Long, Int>>()
    @Volatile private var writtenFrames = 0L
    @Volatile private var playStartedAt = 0L
    @Volatile private var playRate = options.outRate

    /** Samples handed to the echo gate since the stream last restarted. */
    @Volatile private var streamSamples = 0L
    @Volatile private var streamRate = options.outRate
    /** When the speaker last fell quiet after something was played. */
    @Volatile private var quietSince = 0L

    private val _voiceSounds = MutableStateFlow(false)

    /** Bumped on every output reset; blocks queued under an older value are not played. */
    @Volatile private var generation = 0
    /** When the user stopped the speech; speech arriving shortly after is dropped. */
    @Volatile private var stoppedAt = 0L
    private val output = Any()

    private fun handle(e: Event) {
        when (e) {
            is Event.State -> { nodePhase = e.phase; showPhase() }

            is Event.User -> {
                // A new user turn ends the stop window, so the reply to it is played even within
                // eight seconds of a stop.
                stoppedAt = 0
                val line = TalkLine("u${e.index}", true, e.text)
                // A user line tied to an earlier line takes that line's place instead of
                // being appended.
                val at = e.mine?.let { t -> _lines.value.indexOfFirst { it.other == t }.takeIf { it >= 0 } }
                _lines.value = if (at != null)
                    _lines.value.toMutableList().also { it[at] = line } else _lines.value + line
            }

            is Event.Other -> _lines.value = _lines.value +
                TalkLine("o${e.n}", false, e.text, e.n)

            is Event.Answer -> {
                val line = TalkLine("a${e.key}", false, e.text)
                // An answer with a known key replaces its line in place, so the answer can grow
                // while it streams.
                _lines.value = if (_lines.value.any { it.key == line.key })
                    _lines.value.map { if (it.key == line.key) line else it }
                else _lines.value + line
            }

            is Event.Say -> if (System.currentTimeMillis() - stoppedAt >= 8000L) sounds.trySend(e)
            is Event.StopSpeaking -> { stoppedAt = 0; silence() }
            is Event.Notice -> _notice.value = e.text
            is Event.Voice -> _voice.value = e.line
            is Event.Heard -> _heard.value = e.line
            is Event.Screen -> sendScreen(e.id)
            is Event.End -> ended(null)
        }
    }

    private fun silence() {
        synchronized(output) {
            generation++
            // Drop everything still queued.
            while (sounds.tryReceive().isSuccess) { }
            audio.player.stop()
            restartStream()
        }
        // A dropped echo check must not leave the speaker at reduced gain.
        if (checking != null) {
            checking = null
            audio.player.gain(1f)
        }
    }

    /** Begin a fresh stream in the speaker, so the next sentences play from its own start. */
    private fun restartStream() {
        synchronized(written) { written.clear() }
        // The time counts as quiet only if something had been written to the stream.
        if (writtenFrames > 0) quietSince = System.currentTimeMillis()
        writtenFrames = 0
        _voiceSounds.value = false
        synchronized(gate) { streamSamples = 0; gate.restart() }
    }

    private fun restartOutput() {
        synchronized(output) {
            generation++
            audio.player.stop()
            restartStream()
        }
    }

    /** Write one block to the speaker and record it with the echo gate. Blocks queued
     *  before the last output reset are refused. */
    private fun write(pcm: ShortArray, rate: Int, gen: Int) {
        synchronized(gate) {
            // Checked under the gate lock, so a block from before a reset is never counted in
            // streamSamples.
            if (gen != generation) return
            gate.played(pcm, rate, streamSamples)
            streamSamples += pcm.size
            streamRate = rate
        }
        try { audio.player.play(pcm, rate) } catch (e: Exception) {
            if (gen == generation) {
                AppLog.w("Talk", "the speaker failed", e)
                _notice.value = "Голос ответа не играет: " +
                    (e.message ?: "динамик занят") + " — ответ есть в чате"
            }
        }
        // A reset may have run while this block was being played, leaving it sounding after the
        // stop. Stop again, but only if no new stream has started.
        if (gen != generation) synchronized(output) { if (writtenFrames == 0L) audio.player.stop() }
    }

    /** Play queued sentences one after another, in order, and wait for the last one
     *  to finish sounding before marking the output quiet. */
    private suspend fun play() {
        for (s in sounds) {
            // Queued sentences are not played once the talk has ended.
            if (!currentCoroutineContext().isActive || _phase.value == Phase.Ended) return
            var lead: ShortArray? = null
            val gen = synchronized(output) {
                if (writtenFrames == 0L) {
                    // A different rate cannot continue the current stream.
                    if (streamSamples > 0 && s.rate != streamRate) { audio.player.stop(); restartStream() }
                    playRate = s.rate
                    playStartedAt = System.currentTimeMillis()
                    // A fresh stream starts with a fifth of a second of silence.
                    lead = ShortArray(s.rate / 5)
                    // The lead counts toward writtenFrames, so the end estimate includes it. At
                    // 24000 Hz the lead is 4800 samples, 200 ms.
                    writtenFrames = lead!!.size.toLong()
                    _voiceSounds.value = true
                }
                synchronized(written) { written.add(Triple(s.index, writtenFrames, s.pcm.size)) }
                writtenFrames += s.pcm.size
                generation
            }
            lead?.let {
                write(it, s.rate, gen)
                beat.trySend(Unit)
            }
            // Checking the generation between blocks lets a reset cut a sentence within one block.
            // At 16000 Hz a block is 1600 samples.
            val slice = s.rate / 10                     // ~100 ms per block
            var i = 0
            while (i < s.pcm.size && gen == generation) {
                val end = minOf(s.pcm.size, i + slice)
                write(s.pcm.copyOfRange(i, end), s.rate, gen)
                i = end
            }
            // With more sentences queued, the next one continues the same stream and is not marked
            // quiet.
            if (gen == generation && sounds.isEmpty) {
                // Estimated end of sound. For example, 48000 frames at 24000 Hz started at time t
                // end at t + 2000 ms. A rate change restarts the stream, so one rate covers every
                // frame.
                val ends = playStartedAt + writtenFrames * 1000 / playRate
                while (sounds.isEmpty && gen == generation && System.currentTimeMillis() < ends) delay(50)
                // Checked again after the wait, because a new sentence may have queued or a reset
                // may have run. Either one means the output is not quiet.
                if (sounds.isEmpty && gen == generation) {
                    synchronized(written) { written.clear() }
                    writtenFrames = 0
                    _voiceSounds.value = false
                    quietSince = System.currentTimeMillis()
                    beat.trySend(Unit)
                }
            }
        }
    }

    /** Stop the reply that is sounding and tell the other side to stop it too. */
    fun stopSpeaking() {
        // Read the playing position before silence() clears the written sentences, so the stop
        // message can say where the reply was cut.
        val at = playing()
        stoppedAt = System.currentTimeMillis()
        silence()
        control("stop", null, at)
    }

    fun setMuted(on: Boolean) { _muted.value = on }
}
