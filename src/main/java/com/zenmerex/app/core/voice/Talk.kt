package com.zenmerex.app.core.voice

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import com.zenmerex.app.core.AppLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlin.math.pow
import com.zenmerex.app.core.crypto.B64
import kotlinx.coroutines.flow.asStateFlow
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.long
import kotlin.math.max
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import com.zenmerex.app.core.voice.MachineTalk.Event
import com.zenmerex.app.core.voice.MachineTalk.Phase
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.withLock

/**
 * Only the values in the state flows below change while a call runs. The plain constructor
 * parameters such as fillers, bargeIn, micMode, echoCanceller, endSilenceMs and continueMs are not
 * kept as properties, so they only set the starting values.
 */
class Talk(
    internal val client: HappierClient,
    /** Resolves the machine the session talks to, when the call starts. */
    private val node: suspend () -> Pair<String, String>?,
    private val none: () -> String,
    private val sessionId: String,
    private val audio: TalkAudio,
    private val scope: CoroutineScope,
    private val voiceId: String?,
    private val seed: Int?,
    private val stress: Boolean = true,
    fillers: TalkFillers,
    bargeIn: Boolean,
    micMode: TalkAudio.MicMode = TalkAudio.MicMode.Clean,
    private val terms: String? = null,
    echoCanceller: Boolean = false,
    endSilenceMs: Int = 1500,
    continueMs: Int = 2000,
    private val screen: () -> String? = { null },
    private val shot: (suspend () -> TalkShot?)? = null,
    private val onlyMe: Boolean = false,
    private val longPhraseHintMs: Long = LONG_PHRASE_HINT_MS,
) {
    // The phase starts as Connecting. It is kept apart from nodePhase, so what the screen shows
    // can differ from what the node last reported.
    private val _phase = MutableStateFlow<MachineTalk.Phase>(MachineTalk.Phase.Connecting)
    val phase: StateFlow<MachineTalk.Phase> = _phase

    /** The state as the node reported it. */
    @Volatile private var nodePhase: MachineTalk.Phase = MachineTalk.Phase.Connecting

    private val _lines = MutableStateFlow<List<TalkLine>>(emptyList())
    val lines: StateFlow<List<TalkLine>> = _lines

    // Other classes in this module can write to this flow, while outside code only gets the
    // read-only notice.
    internal val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    private val _voice = MutableStateFlow<String?>(null)
    val voice: StateFlow<String?> = _voice

    /** What the recogniser wrote last, not yet in the feed. */
    private val _heard = MutableStateFlow<String?>(null)
    val heard: StateFlow<String?> = _heard

    /** The microphone's measurements, or null while it is not recording. */
    private val _info = MutableStateFlow<TalkAudio.Info?>(null)
    val info: StateFlow<TalkAudio.Info?> = _info

    // This flow is seeded from the constructor argument and holds the current setting from then
    // on.
    private val _fillers = MutableStateFlow(fillers)
    val fillers: StateFlow<TalkFillers> = _fillers

    private val _bargeIn = MutableStateFlow(bargeIn)
    /** Interrupting the assistant with a new phrase, or not. */
    val bargeIn: StateFlow<Boolean> = _bargeIn

    private val _mic = MutableStateFlow(micMode)
    /** The microphone mode. */
    val mic: StateFlow<TalkAudio.MicMode> = _mic

    private val _echo = MutableStateFlow(echoCanceller)
    /** The desktop's echo canceller. */
    val echoCanceller: StateFlow<Boolean> = _echo

    private val _endSilence = MutableStateFlow(endSilenceMs)
    val endSilence: StateFlow<Int> = _endSilence

    private val _continue = MutableStateFlow(continueMs)
    val continueWindow: StateFlow<Int> = _continue

    private val _continues = MutableStateFlow(false)
    val continues: StateFlow<Boolean> = _continues

    private val _listensToMe = MutableStateFlow<Boolean?>(null)
    val listensToMe: StateFlow<Boolean?> = _listensToMe

    private val _whyNotOnlyMe = MutableStateFlow<String?>(null)
    /** Why the switch is greyed out, as words. */
    val whyNotOnlyMe: StateFlow<String?> = _whyNotOnlyMe

    private val _voiceBarge = MutableStateFlow<VoiceBarge>(VoiceBarge.Any)
    /** Whose voice cuts the answer. */
    val voiceBarge: StateFlow<VoiceBarge> = _voiceBarge

    private val _muted = MutableStateFlow(false)
    /** The mic is off. */
    val muted: StateFlow<Boolean> = _muted

    @Volatile private var micOn: Pair<TalkAudio.MicMode, Boolean>? = null

    /** Starting and stopping the microphone pass through here one at a time. */
    private val micLock = Mutex()

    /** The active transcript id, null until the node answers. */
    private var talkId: String? = null

    /** The id of the active node. */
    internal var machineId: String = ""

    /** The human name of that node, for the screen and the dialogue. */
    var machineName: String = "компьютер"
        private set

    private var job: Job? = null

    // Because the channel is unlimited, a send never suspends, so the producer never waits. If
    // nothing reads from it, the queue keeps growing.
    private val micParts = Channel<MicPiece>(Channel.UNLIMITED)

    // This is also unlimited, so queued Say events are never dropped and the sender never waits.
    private val sounds = Channel<MachineTalk.Event.Say>(Channel.UNLIMITED)

    /** The queue to the desktop: one sender keeps the messages in order. */
    private val outgoing = Channel<Outgoing>(Channel.UNLIMITED)

    private class MicPiece(
        val samples: ShortArray,
        val head: Long?,
        val rate: Int,
        val muted: Boolean = false,
    )

    private var phrasesSent = 0

    private val gate = EchoGate()

    // The channel is conflated, so several signals sent before a read collapse into one wake-up
    // instead of a backlog.
    private val beat = Channel<Unit>(Channel.CONFLATED)

    // This starts from the same endSilenceMs as _endSilence.
    private val endpointer = TalkEndpointer(endSilenceMs)
    private var overVoice = false
    private var person = false
    private var quietFrom = 0L
    private var wasSounding = false
    @Volatile private var hearing = false
    private var longHinted = false

    @Volatile private var checking: Check? = null
    private var checkFrom = 0L

    private val written = ArrayList<Triple<Int, Long, Int>>()
    @Volatile private var writtenFrames = 0L

    @Volatile private var playStartedAt = 0L
    // This holds 24000 until a rate is written.
    @Volatile private var playRate = 24000

    @Volatile private var streamSamples = 0L
    @Volatile private var streamRate = 24000

    @Volatile private var quietSince = 0L

    private val _voiceSounds = MutableStateFlow(false)
    val voiceSounds: StateFlow<Boolean> = _voiceSounds

    @Volatile private var generation = 0

    @Volatile private var stoppedAt = 0L

    // Uncaught exceptions in coroutines started with this handler are dropped and never reach the
    // scope's default handler.
    private val guard = CoroutineExceptionHandler { _, _ -> }

    // Other classes in this module can write to this flow, while outside code only reads remedy.
    internal val _remedy = MutableStateFlow<Remedy?>(null)
    val remedy: StateFlow<Remedy?> = _remedy

    private val _unavailable = MutableStateFlow<String?>(null)
    val unavailable: StateFlow<String?> = _unavailable

    private var missing: String? = null

    private var remedyJob: Job? = null

    // This is volatile so that a close made on one thread is seen by the others.
    @Volatile internal var closed = false

    @Volatile private var echoMissing = false

    private val output = Any()

    private companion object {
        const val ECHO_TAIL_MS = 300L
        const val LONG_PHRASE_HINT_MS = 15000L
        const val LONG_PHRASE_HINT =
            "Шумно и я не слышу конца фразы — когда договорите, нажмите на микрофон: фраза уйдёт"
        const val GOES_ON_MS = 300
        const val GOES_ON_PITCHED_MS = 100
        const val STOPPED_HOLD_MS = 8000L
        const val PHRASE_TRIES = 15
        const val MINE_TRIES = 3
        const val BEAT_MS = 700L
        const val CHECK_FRAMES = 25
        const val CHECK_ROUNDS = 2
        const val PRE_FRAMES = 5
        const val MIN_CHECK_FRAMES = 10
        const val FRAME = 320
        const val DUCK_GAIN = 0.25f
        const val CHECK_RPC_MS = 5000L
        const val RECHECK_FRAMES = 15
        const val NO_ECHO =
            "Эхоподавление на этом компьютере не запустилось: пока ассистент говорит, его не перебить голосом. В наушниках он не услышит сам себя"
    }

    fun start() {
        // Failures that escape the catch, such as from closeTalk or cleanup, reach guard.
        job = scope.launch(Dispatchers.IO + guard) {
            try {
                talk()
            } catch (c: CancellationException) {
                // Cancellation is rethrown so a cancelled talk is not logged or shown as a failure
                // and the coroutine still ends as cancelled.
                throw c
            } catch (e: Exception) {
                AppLog.w("Talk", "the talk broke", e)
                // Показать пользователю итоговую реплику; её собственный сбой игнорируется.
                runCatching { ended("Разговор прервался из-за сбоя — начните его снова") }
                // Уже заведённую сессию закрываем, даже если корутину отменяют.
                val kept = talkId
                if (kept != null) withContext(NonCancellable) { closeTalk(kept) }
            } finally {
                // Cleanup runs under NonCancellable so it completes after success, failure or
                // cancellation alike.
                withContext(NonCancellable) { cleanup() }
            }
        }
    }

    private suspend fun talk() {
        val (foundId, foundName) = node() ?: run {
            _notice.value = none()
            _unavailable.value = _notice.value
            _phase.value = MachineTalk.Phase.Unavailable
            return
        }
        machineId = foundId
        machineName = foundName
        // Что ушло в старт -- если до ответа поменялось, досылается отдельно.
        val sentFillers = _fillers.value
        val sentBargeIn = _bargeIn.value
        val sentContinue = _continue.value
        val started = try {
            client.machineRpc(
                machineId,
                "zenmerex.talk.start",
                jsonOf(
                    "sessionId" to sessionId,
                    "voiceId" to voiceId,
                    "seed" to seed,
                    "stress" to stress,
                    "fillers" to fillersWire(_fillers.value),
                    "bargeIn" to _bargeIn.value,
                    "terms" to terms,
                    "continueMs" to _continue.value,
                    "screens" to (shot != null),
                    "onlyMe" to onlyMe,
                ),
                30_000L,
            )
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the generic catch below, or a cancelled talk
            // would be reported as a failed start.
            throw e
        } catch (e: RpcException) {
            // A node that lacks the method is reported as old.
            fail(if (MachineRetry.lacks(e)) "old_node" else null)
            return
        } catch (e: Exception) {
            fail(null)
            return
        }
        // A talkId counts only when "ok" is true. Otherwise the node's errorCode is used, and
        // "no_chat" when it gives none.
        val id = started["talkId"].str?.takeIf { started["ok"].bool == true }
        if (id == null) {
            fail(started["errorCode"].str ?: "no_chat")
            return
        }
        // Узел без фраз: закрыть начатый разговор и считать узел старым.
        if (started["phrases"].bool != true) {
            // A failure to end the talk is ignored; the node is treated as old either way.
            runCatching {
                client.machineRpc(machineId, "zenmerex.talk.end", jsonOf("talkId" to id), 10_000L)
            }
            fail("old_node")
            return
        }
        talkId = id
        _continues.value = started["continues"].bool == true
        // Null means the node did not say.
        _listensToMe.value = started["onlyMe"].bool
        _whyNotOnlyMe.value = started["onlyMeWhy"].str
        // An unknown or absent value falls back to Any.
        _voiceBarge.value = when (started["barge"].str) {
            "owner" -> VoiceBarge.Owner
            "tap" -> VoiceBarge.Tap
            else -> VoiceBarge.Any
        }
        AppLog.i("Talk", "talk $id on $machineName")
        // Only the settings that changed while start was pending are resent; unchanged ones
        // already went out with start.
        if (_fillers.value != sentFillers) {
            control("fillers", fillersWire(_fillers.value))
        }
        if (_bargeIn.value != sentBargeIn) {
            control("bargeIn", _bargeIn.value)
        }
        if (_continue.value != sentContinue) {
            control("continueMs", _continue.value)
        }
        // The talk may have been ended while start was pending; the microphone is then never
        // opened.
        if (_phase.value == MachineTalk.Phase.Ended) return
        _info.value = try {
            val way = _mic.value to _echo.value
            // micOn is set only once the microphone has actually opened.
            audio.start(way.first, way.second) { samples -> onMic(samples) }.also { micOn = way }
        } catch (e: Exception) {
            // A TalkSoundException message is shown as is; any other error gets the generic
            // prefix.
            _notice.value = (e as? TalkSoundException)?.message
                ?: ("Микрофон не открылся: " + (e.message ?: "занят другим приложением"))
            _phase.value = MachineTalk.Phase.Ended
            return
        }
        noEcho(_info.value)
        audio.onInterrupted { lost -> onMicLost(lost) }
        applyMic()
        // poll runs in this coroutine. When it returns, the other loops are cancelled, and talk()
        // returns only after they stop.
        coroutineScope {
            launch { hear() }
            launch { sendPhrases(id) }
            launch { play() }
            launch { heartbeat(id) }
            poll(id)
            coroutineContext.cancelChildren()
        }
    }

    /** What the machine lacks for talking and can switch on: [label] names the action; [tried] once an attempt failed. */
    data class Remedy(val label: String, val busy: Boolean = false, val tried: Boolean = false)

    /** A window of the microphone: queued for [hear] with the playhead it was captured at. */
    private fun onMic(samples: ShortArray) {
        micParts.trySend(MicPiece(samples, playhead(), streamRate, _muted.value))
    }

    /** The microphone stopped delivering mid-talk: the talk ends with the reason. */
    private fun onMicLost(lost: String) {
        if (micOn == null) return
        ended(lost)
        scope.launch(Dispatchers.IO + guard) { cleanup() }
    }

    /** Tells the machine the talk [id] is over; a failure is only logged. */
    private suspend fun closeTalk(id: String) {
        runCatching {
            client.machineRpc(machineId, "zenmerex.talk.close", jsonOf("talkId" to id), 15_000)
        }.exceptionOrNull()?.let { AppLog.w("Talk", "close $id: ${it.message}") }
    }

    /** Lets go of the microphone and the speaker once the talk loop is over. */
    private suspend fun cleanup() {
        micLock.withLock { release() }
    }

    private fun fail(code: String?) {
        AppLog.w("Talk", "talk unavailable on $machineName: $code")
        _notice.value = MachineTalk.unavailable(code, machineName)
        _unavailable.value = MachineTalk.faceWords(code, machineName)
        _phase.value = MachineTalk.Phase.Unavailable
        // Only no_stt and no_tts offer a remedy; any other code clears it.
        missing = code?.takeIf { it == "no_stt" || it == "no_tts" }
        _remedy.value = when (missing) {
            "no_stt" -> Remedy("Включить распознавание на «$machineName»")
            "no_tts" -> Remedy("Включить озвучку на «$machineName»")
            else -> null
        }
    }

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
                _remedy.value = _remedy.value?.copy(busy = false, tried = true)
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

    /** Reads the microphone pieces until the talk ends: follows the phrases, tells the person's
     * voice from the echo of the reply and sends finished phrases. */
    internal suspend fun hear() {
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

    /** Готовая фраза: [send] кладёт её в очередь, [sendPhrases] отправляет. */
    private class Outgoing(
        val n: Int,
        val wav: String,
        val endpointMs: Int,
        val floorDb: Int,
        val overVoice: Boolean,
        val cut: Boolean,
        val screen: String?,
    )

    /** Проверка, свой ли голос перебил ответ; пока она идёт, звук тише. */
    private class Check(
        /** С какого кадра брать звук для проверки. */
        val from: Long,
        /** Когда услышали голос, в мс. */
        val at: Long,
        /** Номер проверки, с первой. */
        val round: Int = 1,
    ) {
        /** Звук уже ушёл на компьютер (или отправлять было нечего). */
        @Volatile var sent = false
        /** Что ответил компьютер: свой ли голос (null — не сказал). */
        @Volatile var told: Boolean? = null
        /** Ответ на проверку получен. */
        @Volatile var answered = false
    }

    private fun noEcho(info: TalkAudio.Info?) {
        val now = audio.echoAlways && info != null && !info.echoCanceller
        // The notice is set only when echo cancelling goes missing, not on every call while it
        // stays missing.
        if (now && !echoMissing) {
            _notice.value = "Эхоподавление на этом компьютере не запустилось: пока ассистент говорит, " +
                "его не перебить голосом. В наушниках он не услышит сам себя"
        }
        echoMissing = now
    }

    /** Был ли в последних 16 кадрах голос с высотой тона. */
    private fun spokeJustNow(): Boolean =
        endpointer.voicedSince(endpointer.framesFed - 16) >= 100 &&
            endpointer.pitchedSince(endpointer.framesFed - 16) >= 60

    /** Можно ли перебить ответ голосом. */
    private fun byVoice(): Boolean = _bargeIn.value && _voiceBarge.value != VoiceBarge.Tap

    /**
     * Голос поверх ответа с кадра [from]: ответ сразу останавливается или, если перебивать
     * может только владелец, звук тише и начинается проверка.
     */
    private fun interruptBy(from: Long) {
        // In every mode other than Owner, the answer stops at once without asking the computer.
        if (_voiceBarge.value != VoiceBarge.Owner) return barge()
        // Only one check runs at a time; more voice during a check does not start another.
        if (checking != null) return
        checking = Check(from, System.currentTimeMillis())
        audio.player.gain(0.25f)
        AppLog.i("Talk", "a person over the voice: it is quieter while the computer tells whose voice it is")
    }

    /**
     * Ведёт проверку, чей голос перебил ответ: начинает её, шлёт звук на компьютер
     * и по ответу возвращает громкость или проверяет ещё раз.
     */
    private fun checkOwner(sounding: Boolean, ended: TalkEndpointer.Phrase?) {
        var c = checking
        if (c != null && c.answered) {
            // At most two rounds. Once answered, the check also ends when the sound, the speech or
            // the phrase is over.
            if (c.round >= 2 || !sounding || !endpointer.speaking || ended != null) {
                checking = null
                audio.player.gain(1.0f)
                synchronized(gate) { gate.clear() }
                // For 15 frames (300 ms) after a check, a voice over the answer is not taken as a
                // new interruption.
                checkFrom = endpointer.framesFed + 15
                val why = if (c.told == false) "not the owner's voice" else "whose voice — not told"
                AppLog.i("Talk", "$why: the voice goes on (${System.currentTimeMillis() - c.at} ms)")
                return
            }
            // Ещё одна проверка, по более позднему звуку.
            c = Check(maxOf(c.from + 25, endpointer.framesFed - 25),
                c.at, round = c.round + 1)
            // The second round keeps the first round's `at`, so logged times count from when the
            // voice was first heard. Its audio starts at least 25 frames after the first round's
            // and covers at most the last 25 frames.
            checking = c
        }
        if (c == null) {
            if (sounding && endpointer.speaking && person && _bargeIn.value && !echoMissing) {
                val from = synchronized(gate) { gate.personFrom }
                if (from != null) {
                    // Before checkFrom the gate is emptied, so the voice just checked cannot start
                    // another interruption.
                    if (endpointer.framesFed < checkFrom) synchronized(gate) { gate.clear() }
                    else interruptBy(from)
                }
            }
            return
        }
        if (c.sent) return
        // 25 frames (500 ms) after the voice is heard is enough to send. A phrase that ends or
        // speech that stops sends whatever has arrived sooner.
        if (endpointer.framesFed >= c.from + 25 ||
            ended != null ||
            !endpointer.speaking
        ) {
            c.sent = true
            // Звук чуть раньше начала голоса: из законченной фразы или из записи.
            val pcm = if (ended != null) {
                // Frames are 320 samples (20 ms at 16 kHz); starting 5 frames early adds 100 ms
                // before the voice. With from = 105 and firstFrame = 80, the copy starts at (105 -
                // 5 - 80) * 320 = 6400 samples.
                val local = ((c.from - 5 - ended.firstFrame)
                    .coerceAtLeast(0) * 320).toInt()
                // Capping the offset at the sample count keeps copyOfRange in range when the check
                // starts after the phrase's last frame; the result is then empty.
                ended.samples.copyOfRange(local.coerceAtMost(ended.samples.size), ended.samples.size)
            } else {
                endpointer.samplesSince(c.from - 5)
            }
            val tid = talkId
            // At 16 kHz, 3200 samples are 200 ms. With less audio or no talk, the check is
            // answered with "not told" without contacting the computer.
            if (tid == null || pcm.size < 3200) return verdict(c, null)
            val wav = B64.enc(ImaAdpcm.encodeWav(pcm, 16000))
            val at = playing()
            // The network call runs off the audio path. The check's fields are volatile because
            // the result is written from this coroutine.
            scope.launch(Dispatchers.IO + guard) {
                val r = try {
                    client.machineRpc(machineId, "zenmerex.talk.barge", jsonOf(
                        "talkId" to tid, "audio" to wav, "playing" to at,
                    ), 5_000L).get("owner").bool
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    AppLog.w("Talk", "barge check: ${e.message}")
                    null
                }
                verdict(c, r)
            }
        }
    }

    /** Ответ компьютера на проверку: свой голос останавливает ответ, иначе он звучит дальше. */
    private fun verdict(c: Check, owner: Boolean?) {
        // A verdict for a check that is no longer current is dropped. This call can arrive from
        // the IO coroutine after the check was replaced or ended.
        if (checking !== c) return
        if (owner == true) {
            stoppedAt = System.currentTimeMillis()
            silence()
            AppLog.i("Talk", "the owner over the voice: it stops, ${System.currentTimeMillis() - c.at} ms " +
                "after they were heard (check ${c.round})")
        } else {
            c.told = owner
            c.answered = true
        }
    }

    /** Перебили: ответ останавливается, компьютеру уходит «barge». */
    private fun barge() {
        // Что играло — до остановки.
        val at = playing()
        stoppedAt = System.currentTimeMillis()
        silence()
        control("barge", null, at)
        AppLog.i("Talk", "the person over the voice: it stops")
    }

    /** Кладёт готовую фразу в очередь на отправку. */
    private fun send(p: TalkEndpointer.Phrase, overVoice: Boolean) {
        val n = ++phrasesSent
        val wav = B64.enc(ImaAdpcm.encodeWav(p.samples, 16000))
        // Экран берётся в момент фразы, а не в момент отправки.
        val s = runCatching { screen() }.getOrNull()
        // The channel is unlimited, so it never rejects a phrase for lack of room and the caller
        // never waits.
        outgoing.trySend(Outgoing(n, wav, p.endpointMs, p.floorDb, overVoice, p.cut, s))
        // The duration is samples / 16. For example, 24000 samples log as 1500 ms.
        AppLog.i("Talk", "phrase $n: ${p.samples.size * 1000 / 16000} ms " +
            "(voice ${p.voicedMs} ms, pitch ${p.pitchedMs} ms${if (overVoice) ", over the voice" else ""}" +
            "${if (p.cut) ", cut: goes on" else ""})")
    }

    /** Отправляет фразы из очереди по порядку, каждую до 15 попыток. */
    internal suspend fun sendPhrases(talkId: String) {
        // Phrases go one at a time in queue order; a phrase waits until the one before it is done.
        for (p in outgoing) {
            for (attempt in 1..15) {
                // Разговор закончен — фраза не отправляется.
                if (_phase.value == MachineTalk.Phase.Ended) break
                try {
                    val r = client.machineRpc(machineId, "zenmerex.talk.phrase", jsonOf(
                        "talkId" to talkId, "n" to p.n, "audio" to p.wav,
                        "endpointMs" to p.endpointMs, "floorDb" to p.floorDb,
                        "overVoice" to p.overVoice, "cut" to p.cut,
                        "playing" to playing(),
                        "echoCanceller" to _info.value?.echoCanceller,
                        "mic" to _mic.value.wire,
                        "screen" to p.screen,
                    ), 30_000L)
                    // Компьютер уже закрыл разговор.
                    if (r.get("errorCode").str == "no_talk") {
                        ended("Разговор закончился на компьютере")
                        // Returning stops reading the queue, so later phrases are never sent.
                        return
                    }
                    if (r.get("ok").bool != true) {
                        AppLog.w("Talk", "phrase ${p.n}: ${r.get("errorCode").str}")
                    }
                    // Any reply ends the attempts, even one that is not ok; only exceptions are
                    // retried.
                    break
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    AppLog.w("Talk", "phrase ${p.n}: ${e.message}")
                    // Up to 15 tries with 1 s between them, and each call can take up to 30 s.
                    if (attempt == 15) {
                        // Эта фраза потеряна, следующие идут.
                        _notice.value = "Фраза не дошла до компьютера «$machineName» — скажите ещё раз"
                        break
                    }
                    delay(1_000)
                }
            }
        }
    }

    /**
     * Reports to the machine whether audio is playing, where it is and whether the mic is hearing.
     */
    internal suspend fun heartbeat(talkId: String) {
        // Starts at rest, so nothing is sent until audio plays or the mic hears.
        var last: Pair<Boolean, Boolean> = false to false
        while (_phase.value != MachineTalk.Phase.Ended) {
            val cur = (writtenFrames > 0) to hearing
            val atRest = !cur.first && !cur.second
            // Nothing playing or heard and nothing changed since the last report: skip it.
            if (!(atRest && cur == last)) {
                try {
                    val r = client.machineRpc(machineId, "zenmerex.talk.audio", jsonOf(
                        "talkId" to talkId,
                        "playing" to playing(),
                        "hearing" to cur.second,
                        "sent" to phrasesSent,
                        "echoCanceller" to _info.value?.echoCanceller,
                        "mic" to _mic.value.wire,
                    ), timeoutMs = 15_000)
                    // The machine no longer knows this talk.
                    if (r["errorCode"].str == "no_talk") {
                        ended("Разговор закончился на компьютере"); return
                    }
                    // Updated only after a successful call, so a failed report is retried even
                    // when at rest.
                    last = cur
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    AppLog.w("Talk", "heartbeat: ${e.message}")
                }
            }
            // A beat wakes the loop early; a closed channel stops the heartbeat.
            if (withTimeoutOrNull(700) { beat.receiveCatching() }?.isClosed == true) return
        }
    }

    /** Where the agent is reading. */
    private fun playing(): JsonElement {
        if (writtenFrames == 0L) return JsonNull
        // Elapsed milliseconds converted to a frame position, e.g. 1500 ms at 48000 Hz gives frame
        // 72000; clamped so it never goes below zero.
        val now = ((System.currentTimeMillis() - playStartedAt) * playRate / 1000).coerceAtLeast(0L)
        val cur = synchronized(written) {
            // Ranges are half-open, so a frame on a phrase boundary belongs to the later phrase.
            written.lastOrNull { (_, start, size) -> now in start until start + size }
                // Playback has not reached the first phrase yet: report its start.
                ?: written.firstOrNull()?.takeIf { now < it.second }?.let { Triple(it.first, now, 0) }
        } ?: return JsonNull
        return jsonOf(
            "say" to cur.first,
            "at" to max(0L, now - cur.second).toDouble() / playRate,
        )
    }

    /** Long-polls the machine for talk events and handles them. */
    private suspend fun poll(talkId: String) {
        var cursor = 0
        var fails = 0
        while (_phase.value != MachineTalk.Phase.Ended) {
            val r = try {
                // The call timeout is twice the server wait, so a full long-poll does not fail as
                // a timeout.
                client.machineRpc(machineId, "zenmerex.talk.events",
                    jsonOf("talkId" to talkId, "from" to cursor, "waitMs" to 20_000), timeoutMs = 40_000)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Network hiccup ≠ death of talk: only after five failures in a row we end it.
                if (++fails >= 5) { ended("Связь с компьютером «$machineName» пропала"); return }
                delay(1_000); continue
            }
            // Any reply resets the count, so only consecutive failures end the talk.
            fails = 0
            // Unlike network errors, a reply without ok ends the talk at once.
            if (r["ok"].bool != true) { ended("Разговор закончился на компьютере"); return }
            for (raw in r["events"].arr.orEmpty()) {
                MachineTalk.parseEvent(raw)?.let { handle(it) }
            }
            // Without next the cursor stays put and the same events are asked for again.
            cursor = r["next"].long?.toInt() ?: cursor
        }
    }

    private fun showPhase() {
        if (_phase.value != MachineTalk.Phase.Ended && _phase.value != MachineTalk.Phase.Unavailable) {
            // Hearing overrides the machine's phase; Ended and Unavailable are never replaced
            // here.
            _phase.value = if (hearing) MachineTalk.Phase.Hearing else nodePhase
        }
    }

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
            is Event.Stop -> { stoppedAt = 0; silence() }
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

    /**
     * «Это я»: помечает голос говорящего. До трёх попыток, между ними пауза в секунду.
     * Возвращает строку для экрана, [null] значит принято.
     */
    suspend fun itsMe(n: Int): String? {
        // The id is read once, so every retry targets the same talk.
        val id = talkId ?: return "Разговор уже закончился"
        repeat(3) { attempt ->
            try {
                val r = client.machineRpc(
                    machineId,
                    "zenmerex.talk.control",
                    jsonOf("talkId" to id, "action" to "mine", "value" to n),
                    15_000,
                )
                // This return leaves itsMe from inside repeat, so any reply from the machine, even
                // a refusal, ends the attempts; only exceptions retry.
                return when {
                    r.get("ok").getBool() == true -> null
                    r.get("errorCode").getStr() == "gone" -> "Эта фраза уже не хранится — скажите её ещё раз"
                    r.get("errorCode").getStr() == "no_talk" -> "Разговор уже закончился"
                    else -> "Компьютер не принял — скажите фразу ещё раз"
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled caller stops at once instead of being
                // logged and retried.
                throw e
            } catch (e: Exception) {
                AppLog.w("Talk", "mine $n: ${e.message}")
                // No pause after the third failure, so waits add up to at most two seconds on top
                // of the 15 s call timeouts.
                if (attempt < 2) delay(1000)
            }
        }
        return "Не ушло — нажмите «Это я» ещё раз"
    }

    /**
     * Отдать снимок текущего экрана машине в ответ на запрос [id], не дожидаясь результата.
     * Нет снимка — шлёт ошибку.
     */
    private fun sendScreen(id: String) {
        val talk = talkId ?: return
        scope.launch(Dispatchers.IO + guard) {
            val result = try {
                // With no shot source the machine still gets an error reply for request id.
                shot?.invoke() ?: TalkShot.Failed("это приложение не показывает свой экран")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.w("Talk", "the screen for the assistant", e)
                TalkShot.Failed(e.message ?: "снимок не сделан")
            }
            val body = when (result) {
                is TalkShot.Sent -> jsonOf("talkId" to talk, "id" to id, "text" to result.text, "meta" to result.meta)
                is TalkShot.Failed -> jsonOf("talkId" to talk, "id" to id, "error" to result.why)
            }
            // A failed send is only logged, never retried.
            runCatching { client.machineRpc(machineId, "zenmerex.talk.screen", body, 20_000) }
                .onFailure { AppLog.w("Talk", "the screen to the computer: ${it.message}") }
        }
    }

    /**
     * Sends the control message even when the mode is unchanged.
     */
    fun setFillers(mode: TalkFillers) {
        _fillers.value = mode
        control("fillers", fillersWire(mode))
    }

    // Off шлётся явным false.
    private fun fillersWire(mode: TalkFillers): Any = if (mode == TalkFillers.Off) false else mode.wire

    fun setBargeIn(on: Boolean) {
        _bargeIn.value = on
        control("bargeIn", on)
    }

    fun setEndSilence(ms: Int) {
        // Kept locally only; no control message is sent.
        _endSilence.value = ms
    }

    fun setContinueWindow(ms: Int) {
        // Unchanged values send nothing to the machine.
        if (_continue.value == ms) return
        _continue.value = ms
        control("continueMs", ms)
    }

    fun setMic(mode: TalkAudio.MicMode) {
        // Unchanged mode skips reopening the microphone.
        if (_mic.value == mode) return
        _mic.value = mode
        applyMic()
    }

    fun setEchoCanceller(on: Boolean) {
        if (_echo.value == on) return
        _echo.value = on
        applyMic()
    }

    val devices: TalkDevices? get() = audio.devices

    val echoAlways: Boolean get() = audio.echoAlways

    /** Повторно применить аудио сейчас. */
    fun reopenAudio() { applyMic(force = true) }

    /** Переоткрывает микрофон, если желаемые режим/эхо разошлись с открытыми (или [force]). */
    private fun applyMic(force: Boolean = false) {
        if (micOn == null) return
        scope.launch(Dispatchers.IO + guard) {
            micLock.withLock {
                // Re-read under the lock: release() may have cleared micOn after the check above,
                // and then the mic must not be reopened.
                val have = micOn ?: return@withLock
                val want = _mic.value to _echo.value
                // Nothing is reopened once the session has ended. With force the mic is reopened
                // even when mode and echo already match.
                if ((have != want || force) && _phase.value != MachineTalk.Phase.Ended) {
                    try {
                        val info = audio.setMic(want.first, want.second)
                        _info.value = info
                        noEcho(info)
                        micOn = want
                        // If the new mic setup leaves voice output stopped, output is restarted
                        // here.
                        if (!info.voiceGoesOn) restartOutput()
                    } catch (e: MicLostException) {
                        // Cleared before ended(), so later applyMic calls return at once instead
                        // of retrying a lost mic.
                        micOn = null
                        ended("Микрофон не открылся: " + (e.message ?: "занят"))
                        release()
                    } catch (e: Exception) {
                        restartOutput()
                        // Откатываем переключатели, если их не успели сменить снова.
                        if (_mic.value == want.first) _mic.value = have.first
                        if (_echo.value == want.second) _echo.value = have.second
                        _notice.value = (e as? TalkSoundException)?.message
                            ?: ("Микрофон не переключился: " + (e.message ?: "занят"))
                    }
                }
            }
        }
    }

    private fun control(action: String, value: Any?, playing: JsonElement? = null) {
        // Without an open talk the control is dropped. Request failures are only logged.
        val id = talkId ?: return
        scope.launch(Dispatchers.IO + guard) {
            runCatching {
                val extra = if (playing != null) {
                    arrayOf<Pair<String, Any?>>("playing" to playing)
                } else {
                    emptyArray<Pair<String, Any?>>()
                }
                client.machineRpc(
                    machineId, "zenmerex.talk.control",
                    jsonOf("talkId" to id, "action" to action, "value" to value, *extra), 15_000,
                )
            }.exceptionOrNull()?.let {
                AppLog.w("Talk", "control $action: ${it.message}")
            }
        }
    }

    private fun ended(why: String?) {
        // A null reason keeps whatever notice is already shown.
        if (why != null) _notice.value = why
        _phase.value = MachineTalk.Phase.Ended
        silence()
        closeQueues()
    }

    private fun closeQueues() {
        // cancel() drops phrases still queued so nothing more is played. The other queues are only
        // closed, so their readers still get items already buffered.
        sounds.cancel()
        micParts.close()
        outgoing.close()
        beat.close()
    }

    internal fun release() {
        generation++
        micOn = null
        closeQueues()
        audio.stop()
    }

    fun close() {
        // Set first, so errors from the cancelled job no longer reach ended() through guard.
        closed = true
        remedyJob?.cancel()
        // Captured now because the close request is sent later from another coroutine.
        val id = talkId
        // Unavailable is kept as the final phase instead of being replaced by Ended.
        if (_phase.value != MachineTalk.Phase.Unavailable) _phase.value = MachineTalk.Phase.Ended
        generation++
        closeQueues()
        scope.launch(Dispatchers.IO + guard) {
            // The session job is stopped and awaited before the close request goes out.
            job?.cancelAndJoin()
            if (id != null) {
                // NonCancellable lets the close request still go out if the scope is cancelled
                // meanwhile.
                withContext(NonCancellable) {
                    runCatching {
                        client.machineRpc(machineId, "zenmerex.talk.close", jsonOf("talkId" to id), 15_000)
                    }
                }
            }
        }
    }
}
