package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.pow

// The remedy that switches on speech recognition or voice output, the suspending checks that
// wait for those to become ready, and the microphone loop that hears pieces of sound and sends
// finished phrases.
// Members declared in other parts of this class:
//   private val muted: StateFlow<Boolean>
//   private fun spokeJustNow(): Boolean
//   private fun byVoice(): Boolean
//   private fun interruptBy(from: Long)
//   private fun checkOwner(sounding: Boolean, ended: TalkEndpointer.Phrase?)
//   private fun send(phrase: TalkEndpointer.Phrase, overVoice: Boolean)
//   private fun showPhase()
//   private class Check
//   class Remedy
class Talk(
    val client: HappierClient,
    var machineId: String,
    private var machineName: String,
    val audio: TalkAudio,
    private val scope: CoroutineScope,
    /** For how long a phrase can run without a found pause before the hint about noise is shown. */
    private val longPhraseHintMs: Long = 4500,
) {

    private val _phase = MutableStateFlow<MachineTalk.Phase>(MachineTalk.Phase.Ready)

    /** Why nothing comes out right now, a sentence for a human. Null means there is no reason. */
    private val _notice = MutableStateFlow<String?>(null)

    private val heard: StateFlow<String> = MutableStateFlow("")

    private val micParts = Channel<MicPiece>(Channel.BUFFERED)
    /**
     * Conflated: several signals before the reader wakes merge into one.
     */
    private val beat = Channel<Unit>(Channel.CONFLATED)

    /** Silence that ends a phrase, read for every piece of sound. */
    private val _endSilence = MutableStateFlow(600)

    /** Who may break into the voice; with [VoiceBarge.Owner] this class checks the phrases itself. */
    private val _voiceBarge = MutableStateFlow<VoiceBarge?>(null)

    /** Tells the person's voice from the echo of the reply. */
    private val gate = EchoGate()
    private val endpointer = TalkEndpointer()
    /** The current phrase started while the reply was sounding. */
    private var overVoice = false
    /** The current phrase is taken for the person's own voice. */
    private var person = false
    /** Frame at which the reply last went quiet. */
    private var quietFrom = 0L
    private var wasSounding = false

    @Volatile
    private var hearing = false
    /** The long-phrase hint goes out once. */
    private var longHinted = false

    /** The barge-in check that is running, if any. */
    @Volatile
    private var checking: Check? = null

    @Volatile
    private var writtenFrames = 0L
    @Volatile
    private var streamSamples = 0L
    /** When the reply last stopped sounding, in milliseconds. */
    @Volatile
    private var quietSince = 0L

    /** Handles the failures of the launched jobs. */
    private val guard = CoroutineExceptionHandler { _, _ -> }

    private val _remedy = MutableStateFlow<Remedy?>(null)
    private var missing: String? = null
    private var remedyJob: Job? = null

    @Volatile
    private var closed = false
    @Volatile
    private var echoMissing = false

    /**
     * Starts switching on what the machine is missing: speech recognition for "no_stt",
     * voice output otherwise.
     */
    fun applyRemedy(onReady: () -> Unit) {
        val kind = missing ?: return
        val r = _remedy.value ?: return
        // Calls made while a remedy runs are ignored.
        if (r.busy) return
        // Marked busy before launching, so a second call cannot start another job.
        _remedy.value = r.copy(busy = true)
        _notice.value = if (kind == "no_stt")
            "Включаю распознавание речи на компьютере «$machineName»…"
        else "Включаю озвучку на компьютере «$machineName»…"
        remedyJob = scope.launch(Dispatchers.IO + guard) {
            val ready = if (kind == "no_stt") switchOnRecognition() else switchOnVoice()
            if (ready) {
                // Cleared so that later calls return at once.
                missing = null
                _remedy.value = null
                onReady()
            } else {
                // Busy is dropped so the remedy can be tried again; if the remedy was removed
                // meanwhile it stays null.
                _remedy.value = _remedy.value?.copy(busy = false)
            }
        }
    }

    /** Switches the recognition on and waits while its model downloads. Returns whether it is
     * ready; otherwise the reason goes to the notice. */
    private suspend fun switchOnRecognition(): Boolean {
        var st = MachineStt.enable(client, machineId)
        // Polls every 1.5 s until the download ends; closing the talk stops it, and any state but
        // Ready then counts as a failure.
        while (st.state == MachineStt.State.Downloading && !closed) {
            _notice.value = MachineStt.message(st, machineName)
            delay(1500)
            st = MachineStt.status(client, machineId)
        }
        if (st.state == MachineStt.State.Ready) return true
        _notice.value = MachineStt.message(st, machineName)
        return false
    }

    /** Frames played so far, or null while nothing has been streamed. */
    private fun playhead(): Long? =
        if (streamSamples == 0L) null else audio.player.playedFrames()

    /** Whether the reply still sounds: frames are still being written, or the last ones stopped
     * less than 300 ms ago. */
    private fun sounding(): Boolean =
        writtenFrames > 0L || System.currentTimeMillis() < quietSince + 300L

    // ---------------------------------------------------------------------
    // The listening side.
    // ---------------------------------------------------------------------

    /** One piece of microphone sound: its samples, the playhead at capture, the sample rate and
     * whether the microphone was muted. */
    private class MicPiece(val samples: ShortArray, val head: Long?, val rate: Int, val muted: Boolean = false)

    /** Reads the microphone pieces until the talk ends: follows the phrases, tells the person's
     * voice from the echo of the reply and sends finished phrases. */
    private suspend fun hear() {
        for (part in micParts) {
            // Pieces queued after the talk ended are not processed.
            if (_phase.value == MachineTalk.Phase.Ended) break
            if (part.muted) {
                // A phrase in progress is cut and sent if it is the person's, otherwise dropped.
                if (endpointer.speaking || hearing) {
                    // A muted phrase is sent only if it belongs to the person or did not start
                    // over the reply.
                    val bleed = if (endpointer.speaking && (person || !overVoice))
                        endpointer.cut() else { endpointer.reset(); null }
                    bleed?.let { send(it, overVoice) }
                    overVoice = false; person = false
                    synchronized(gate) { gate.clear() }
                }
                if (hearing) { hearing = false; beat.trySend(Unit); showPhase() }
                // Clears the notice only while it still holds this hint, so other notices stay.
                _notice.compareAndSet(
                    "Шумно и я не слышу конца фразы — когда договорите, нажмите на микрофон: фраза уйдёт",
                    null)
                continue
            }
            // Read for every piece, so a new silence length applies to the phrase in progress.
            endpointer.endSilenceMs = _endSilence.value
            val sounding = sounding()
            endpointer.roomHeld = sounding
            val u = endpointer.push(part.samples)
            // The gate is not fed while a barge-in check is running.
            if (sounding && checking == null) {
                // While the reply sounds, each frame's level and voicing goes to the echo gate.
                if (!wasSounding) synchronized(gate) { gate.clear() }
                // Samples in one 20 ms frame
                val perFrame = part.rate / 50
                // Each frame is mapped back to the playhead at its capture: the last frame gets
                // part.head and earlier ones step back perFrame samples each, never below 0. At
                // 16000 Hz perFrame is 320, so with 3 frames frame 0 gets head − 640. The level is
                // taken as decibels and turned into power, so −20 becomes 0.01.
                synchronized(gate) { for (k in u.voiced.indices) {
                    gate.heard(u.firstFrame + k,
                        10.0.pow(u.levels[k] / 10.0), u.voiced[k], u.pitched[k],
                        part.head?.minus((u.voiced.size - 1 - k).toLong() * perFrame)?.coerceAtLeast(0L),
                        part.rate
                    ) } }
            } else if (wasSounding) {
                // The reply just went quiet: remember where.
                quietFrom = endpointer.framesFed
            }
            // Without a phrase, what the gate took for the person is a leftover.
            if (!endpointer.speaking && !u.started) synchronized(gate) {
                // Stray person frames must not carry into the next phrase.
                if (gate.personFrom != null) gate.clear()
            }
            // A phrase that starts in quiet belongs to the person at once; one that starts over
            // the reply must be proven by the gate or by the later quiet.
            if (u.started) { overVoice = sounding; person = !sounding }
            if (sounding && !wasSounding && endpointer.speaking && person
                && byVoice() && !echoMissing && spokeJustNow()
            ) {
                // The person was already speaking when the reply started: interrupt it from the
                // phrase start, at most 25 frames back.
                val from = maxOf(endpointer.phraseStart ?: 0L, endpointer.framesFed - 25)
                interruptBy(from)
            }
            // Updated only after the interrupt check above and the quietFrom step, since both need
            // the previous value.
            wasSounding = sounding
            // Without barge-in by voice, or without echo handling, any phrase during the reply is
            // dropped.
            if (sounding && (!byVoice() || echoMissing)) {
                endpointer.reset(); overVoice = false; person = false
            } else if (endpointer.speaking && overVoice && !person) {
                val from = synchronized(gate) { gate.personFrom }
                if (sounding && from != null) {
                    person = true
                    // Keeps 16 frames (320 ms) before the person's start so the first syllable is
                    // not clipped.
                    endpointer.trimBefore(from - 16)
                    interruptBy(from)
                } else if (!sounding && endpointer.voicedSince(quietFrom) >= 300
                    && endpointer.pitchedSince(quietFrom) >= 100
                ) {
                    // Enough voiced and pitched sound after the reply went quiet: it is the person.
                    person = true
                    // Keeps 16 frames (320 ms) before the quiet point.
                    endpointer.trimBefore(quietFrom - 16)
                }
            }
            if (_voiceBarge.value == VoiceBarge.Owner) checkOwner(sounding, u.phrase)
            u.phrase?.let { latched ->
                // A phrase over the voice that was never taken for the person is not sent.
                if (overVoice && !person) AppLog.i("Talk",
                    "a phrase over the voice: not sent (${latched.voicedMs} ms of voice)")
                else send(latched, overVoice)
                // After a cut the phrase goes on; it stays over the voice only while the reply
                // still sounds.
                if (!latched.cut) { overVoice = false; person = false }
                else overVoice = overVoice && sounding
            }
            val hearingNow = endpointer.speaking && person
            if (hearingNow != hearing) { hearing = hearingNow; beat.trySend(Unit); showPhase() }
            if (hearingNow && !sounding) {
                // A phrase running 20 ms per frame beyond longPhraseHintMs gets the hint once.
                if (!longHinted
                    && (endpointer.framesFed - (endpointer.phraseStart ?: endpointer.framesFed)) * 20 >= longPhraseHintMs) {
                    longHinted = true
                    _notice.value = "Шумно и я не слышу конца фразы — когда договорите, нажмите на микрофон: фраза уйдёт"
                }
            } else _notice.compareAndSet(
                "Шумно и я не слышу конца фразы — когда договорите, нажмите на микрофон: фраза уйдёт",
                null)
        }
    }

    /** Switches the voice output on and waits while it prepares. Returns whether it is ready;
     * otherwise the reason goes to the notice. */
    private suspend fun switchOnVoice(): Boolean {
        var st = MachineTts.enable(client, machineId)
        // Polls every 3 s; closing the talk stops it the same way.
        while (st.state == MachineTts.State.Preparing && !closed) {
            _notice.value = MachineTts.message(st, machineName)
            delay(3_000)
            st = MachineTts.status(client, machineId)
        }
        if (st.state == MachineTts.State.Ready) return true
        _notice.value = MachineTts.message(st, machineName)
        return false
    }

}
