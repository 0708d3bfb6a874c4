package com.zenmerex.app.core.voice

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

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
}
