package com.zenmerex.app.ui.chat

import com.zenmerex.app.notify.latestRows
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.assistants.PresenceIncoming
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.ScreenAsks
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkShot
import com.zenmerex.app.notify.WorkNotice
import com.zenmerex.app.ui.OnScreen
import com.zenmerex.app.ui.ScreenCapture
import com.zenmerex.app.ui.people.encodeJpeg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.time.LocalTime
import java.util.UUID

/**
 * The talks a person holds with the assistants while they run: the live talk, the asks for a look at the
 * screen, and the screenshots that answer them.
 */
class LiveTalks(
    internal val client: HappierClient,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
    /** Where screenshots are written before upload. */
    private val spool: File,
    /** Keeps the talk going behind the app; null when nothing does. */
    private val keeper: TalkKeeper? = null,
    /** Takes a picture of the screen drawn on the given host; null when nothing was drawn. */
    internal val capture: suspend (Any?) -> ByteArray? = { host ->
        ScreenCapture.take(host)?.let { encodeJpeg(it, JPEG_QUALITY) }
    },
) {
    /** The talk running now. */
    internal val _current = MutableStateFlow<Live?>(null)
    val current: StateFlow<Live?> = _current

    /** Who carries a conversation now, and the session id each carries. */
    private val carriers = MutableStateFlow<Map<Any, String>>(emptyMap())

    /** The session ids carried now. */
    val carried: StateFlow<Set<String>> =
        carriers.map { by -> by.values.toSet() }.stateIn(scope, SharingStarted.Eagerly, emptySet())

    /** The host a talk uses by default. */
    @Suppress("unused")
    var defaultHost: Any? = null

    /** The host that shows talks now: the shell registers its own while it is composed. */
    val registeredHost: Any? get() = defaultHost

    fun register(host: Any) {
        defaultHost = host
    }

    /** Drops [host], unless another host has already taken its place. */
    fun unregister(host: Any) {
        if (defaultHost === host) defaultHost = null
    }

    /** Asks to open a chat's talk: every talk layer hears each one, and the registered host's takes it. */
    private val chatAsks = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val openChatRequests: SharedFlow<Unit> = chatAsks

    /** The chat asked for last, until a layer takes it. */
    private val askedChat = MutableStateFlow<ChatController?>(null)

    internal fun askChat(controller: ChatController) {
        askedChat.value = controller
        chatAsks.tryEmit(Unit)
    }

    /** The layer of [host] takes the asked chat: its talk starts there. */
    fun consumeChat(host: Any?) {
        val c = askedChat.getAndUpdate { null } ?: return
        if (c.canTalk) c.startTalk(host)
    }

    /** The last look at the screen the assistant got, and why it was asked for. */
    private val _looked = MutableStateFlow<Look?>(null)
    val looked: StateFlow<Look?> = _looked

    private var watch: Job? = null

    /** The ids of the asks already answered, so none is answered twice. */
    private val answered = HashSet<String>()

    /** Whether the keeper holds the live talk behind the app. */
    @Volatile private var kept: Boolean = false

    /** The keeper's whole-screen capture; null without a keeper. */
    val wholeScreen get() = keeper?.wholeScreen

    /** Notes that [owner] carries [sessionId]; a null [sessionId] drops the owner. */
    fun carry(owner: Any, sessionId: String?) {
        // Rereads and retries until no concurrent carry() changed the map between the read and the
        // write, so no owner's update is lost.
        while (true) {
            val map = carriers.value
            val next = when {
                sessionId == null -> map - owner
                // An owner already carrying this id leaves the map as it is, so the set below does
                // not change and the flow emits nothing.
                map[owner] == sessionId -> map
                else -> map + (owner to sessionId)
            }
            if (carriers.compareAndSet(map, next)) return
        }
    }

    /** Whether a talk is live and the keeper holds it now. */
    fun keepsOn(): Boolean = kept && _current.value != null && keeper?.holding?.value == true

    /** Whether the talk is away from the app; false when the keeper cannot say. */
    internal fun away(): Boolean = runCatching { keeper?.away() ?: false }.getOrDefault(false)

    /** The talk has ended or was unavailable. */
    internal fun over(live: Live): Boolean =
        live.talk.phase.value.let { it == MachineTalk.Phase.Ended || it == MachineTalk.Phase.Unavailable }

    /** Waits up to [ms] for the keeper to hold the talk; false when there is no kept talk or time runs out. */
    suspend fun held(ms: Long): Boolean {
        val k = keeper ?: return false
        // kept is checked before waiting, so a talk the keeper refused returns false at once; a
        // timeout gives null, which is not true.
        return kept && withTimeoutOrNull(ms) { k.holding.first { it } } == true
    }

    /** The name and avatar of the assistant in the talk. */
    fun face(live: Live): Pair<String, String?> =
        faceOf(client.sessions.value[live.sessionId], client.accountSettings.value)

    /** Ends the live talk. */
    fun takeMicrophone() { _current.value?.controller?.endTalk() }

    /** Makes [live] the current talk, ending any other that was running. */
    internal fun started(live: Live) {
        // Starting the same talk again does not end it; only a different running talk is ended.
        if (_current.value != live) _current.value?.controller?.endTalk()
        _incoming.value = null
        _current.value = live
        // active is shared across all instances, so ring() refuses calls while this talk runs.
        active.value = live to this
        ScreenCapture.on = true
        // Whether the keeper holds the talk behind the app; a failure counts as not kept.
        kept = runCatching { keeper?.began(live) == true }.getOrElse {
            AppLog.w(TAG, "the talk is not kept behind the app", it)
            false
        }
        // The whole screen is asked for at the start only when the keeper holds the talk and both
        // settings allow it.
        if (kept && prefs.talkScreens() && prefs.talkWholeScreen()) askWhole()
        // Only one collector looks for asks, and it is bound to this live, so the previous talk's
        // collector is cancelled first.
        watch?.cancel()
        // Looks for the assistant's screen asks whenever the sessions change; beside it, the talk
        // counts once it is real and opens when a remedy is offered.
        watch = scope.launch {
            launch { noteTalkAchievement(live) }
            launch { expandOnRemedy(live) }
            client.sessions.collect { look(live) }
        }
    }

    /** Clears the current talk when it belongs to [controller]. */
    internal fun ended(controller: ChatController) {
        val live = _current.value ?: return
        // Matched by identity, so a late ended() from a replaced controller leaves the newer talk
        // alone.
        if (live.controller !== controller) return
        _current.value = null
        // Clears the shared talk only when it is this one, so another instance's talk stays.
        if (active.value?.first == live) active.value = null
        ScreenCapture.on = false
        // The whole screen stops with the talk.
        runCatching { wholeScreen?.stop() }
        // The keeper hears ended() only when began() reported that it held the talk.
        if (kept) runCatching { keeper?.ended() }
        kept = false
        watch?.cancel()
        watch = null
    }

    /** Where the talk is, for the face's line; null while the talk is expanded. */
    fun place(live: Live): String? = when {
        // Being away is checked before being expanded, so the away label shows even on an expanded
        // talk.
        away() -> if (wholeScreen?.shown?.value == true) AWAY_SEEN else AWAY
        live.expanded.value -> null
        else -> OnScreen.label(live.host)
    }

    /** Whether the assistant may see the screen at all. */
    @Suppress("unused")
    fun screens(): Boolean = prefs.talkScreens()

    /** Turning it off stops the whole screen; turning it on asks for it while a talk is kept. */
    @Suppress("unused")
    fun setScreens(on: Boolean) {
        prefs.setTalkScreens(on)
        // A failure to stop is ignored; the setting is already saved.
        if (!on) runCatching { wholeScreen?.stop() }
        else if (prefs.talkWholeScreen() && keepsOn()) askWhole()
    }

    /** Whether the whole screen may be seen; turning it on asks for it while a talk is kept. */
    fun setWholeScreen(on: Boolean) {
        prefs.setTalkWholeScreen(on)
        if (!on) runCatching { wholeScreen?.stop() }
        else if (prefs.talkScreens() && keepsOn()) askWhole()
    }

    /** Asks for the whole screen, unless it is shown already, no talk runs, or the talk is over. */
    private fun askWhole() {
        val on = wholeScreen ?: return
        if (on.shown?.value == true) return
        // Goes on only while a talk runs and is not over: a null current talk gives null and an
        // over one gives true, and both return.
        if (_current.value?.let(::over) != false) return
        runCatching { on.ask() }
            .onFailure { AppLog.w(TAG, "the whole screen was not asked for", it) }
    }

    /** A screenshot for the node's call; a failure goes back as its text. */
    internal suspend fun shotForNode(live: Live): TalkShot =
        when {
            // With screens off nothing is taken, and the reason is sent back as the text.
            !prefs.talkScreens() -> TalkShot.Failed(SCREENS_OFF)
            else -> shoot(live, null).fold(
                onSuccess = { shot ->
                    // Only a whole-screen shot names what it shows.
                    val said = if (shot.whole) "[снимок экрана: ${shot.screen ?: WHOLE}]\n" else ""
                    TalkShot.Sent(
                        said + HappierClient.attachmentsBlock(shot.files),
                        JsonObject(HappierClient.attachmentsMeta(shot.files)),
                    )
                },
                onFailure = { TalkShot.Failed(it.message ?: NOT_TAKEN) },
            )
        }

    /**
     * Takes the screen — the whole screen when it is shown, the app's own otherwise — writes each picture to
     * the spool, uploads it to the session and deletes the local file.
     */
    internal suspend fun shoot(live: Live, why: String?, look: ScreenAsks.Look? = null): Result<Shot> =
        runCatching {
            val callIsAway = away()
            // The whole screen is used only while it is shown and the talk is not over.
            val on = wholeScreen?.takeIf { it.shown?.value == true && !over(live) }
            // A computer's whole screen, which has windows, is limited to 2560 on its longest
            // side; a phone's is limited to 1440.
            val shot = on?.take(if (on.windows != null) WHOLE_MAX_SIDE else 1440, look)
            // Without a whole-screen shot the app's own screen is taken, but not while away, where
            // it would show nothing; the reason is given instead.
            val frames = shot?.pictures ?: run {
                if (callIsAway) error(unseen())
                listOf(capture(live.host) ?: error(NOT_DRAWN))
            }
            val screen = if (callIsAway) shot?.what ?: WHOLE else OnScreen.label(live.host)
            // Joins the parts that are present with "; ", e.g. "Chat", null, "cropped" gives
            // "Chat; cropped"; with no parts the note is null. While away, what already names the
            // screen, so it is not repeated.
            val note = listOf(screen,
                if (!callIsAway) shot?.what else null,
                shot?.note,
            ).filterNotNull().joinToString("; ").ifEmpty { null }
            // All pictures of one shot share these eight characters; a "-1", "-2" suffix is added
            // only when there is more than one.
            val id = java.util.UUID.randomUUID().toString().take(8)
            // At 09:05:03 this gives "screen-09-05-03".
            val stamp = LocalTime.now().let { t -> "screen-${listOf(t.hour, t.minute, t.second).joinToString("-") { "$it".padStart(2, '0') }}" }
            val files = frames.mapIndexed { index, bytes ->
                val mid = if (frames.size > 1) "-${index + 1}" else ""
                val file = withContext(Dispatchers.IO) {
                    spool.mkdirs()
                    File(spool, "screen-$id$mid.jpg").also { it.writeBytes(bytes) }
                }
                // The spool file is deleted even when the upload throws; the throw then fails the
                // whole shot, though earlier pictures stay uploaded.
                try {
                    client.uploadAttachment(live.sessionId, "screen-$id$mid", "$stamp$mid.jpg", "image/jpeg", file, {})
                } finally {
                    withContext(Dispatchers.IO) { file.delete() }
                }
            }
            Shot(files, note, whole = shot != null)
        }.onSuccess {
            // The last look changes only when the shot succeeded.
            _looked.value = Look(System.currentTimeMillis(), why)
            // Telemetry names the event and the session, never the picture.
            client.noteAchievement("screen", live.sessionId)
        }.onFailure { AppLog.w(TAG, "the screen for the assistant", it) }

    /** Why the screen could not be seen while the app is away. */
    private fun unseen(): String {
        // The reasons are tried in order: a shown whole screen that gave nothing, then the setting
        // being off, then a computer screen being hidden, then recording being refused.
        val shown = wholeScreen?.shown?.value == true
        return when {
            shown && wholeScreen?.windows != null -> NO_SHOT
            shown -> NO_FRAME
            !prefs.talkWholeScreen() -> AWAY_OFF
            wholeScreen?.windows != null -> AWAY_HIDDEN
            else -> AWAY_REFUSED
        }
    }

    /** Answers the fresh screen asks among the session's latest rows, each once. */
    private suspend fun look(live: Live) {
        // When the rows cannot be read, this round is skipped; the next change to the sessions
        // tries again.
        val rows = try {
            client.latestRows(live.sessionId, ROWS)
        } catch (e: Throwable) {
            AppLog.w(TAG, "the assistant's asks", e)
            return
        }
        // Older asks are answered first.
        rows.sortedBy { it.createdAt }.forEach { row ->
            val ask = ScreenAsks.parse(row) ?: return@forEach
            // No look goes into a talk that is no longer current or is over.
            if (_current.value !== live || over(live)) return@forEach
            // fresh() is checked first so stale asks are never recorded; add() marks the id before
            // the answer runs, so an ask whose answer fails is not answered again.
            if (!ScreenAsks.fresh(ask, System.currentTimeMillis(), live.since) || !answered.add(ask.id)) return@forEach
            // Each answer runs on its own, so a slow shot does not hold up the other asks.
            scope.launch { answer(live, ask) }
        }
    }

    /** Takes the screen for [ask] and delivers the result, or the error, over the session rpc. */
    private suspend fun answer(live: Live, ask: ScreenAsks.Ask) {
        // With screens off the ask still gets a reply carrying its id, so the assistant hears why
        // there is no picture.
        val result = if (!prefs.talkScreens()) {
            jsonOf("id" to ask.id, "error" to SCREENS_OFF)
        } else shoot(live, ask.why, ask.look).fold(
            onSuccess = {
                jsonOf(
                    "id" to ask.id,
                    "path" to it.file.path, // the first picture
                    "paths" to it.files.map { f -> f.path },
                    "mimeType" to "image/jpeg",
                    "screen" to it.screen,
                )
            },
            onFailure = { jsonOf("id" to ask.id, "error" to (it.message ?: NOT_TAKEN)) },
        )
        try {
            // A delivery that fails or takes longer than 20 s is only logged; the ask is already
            // marked as answered and is not sent again.
            client.sessionRpc(live.sessionId, "zenmerex.screen.deliver", result, 20_000L)
        } catch (e: Throwable) {
            AppLog.w(TAG, "the screen to the assistant", e)
        }
    }

    /** A taken screen: the uploaded pictures and the words that describe it. */
    class Shot(val files: List<HappierClient.UploadedFile>, val screen: String?, val whole: Boolean) {
        /**
         * Throws when files is empty.
         */
        val file get() = files.first()
    }

    /** When the assistant last got a look at the screen, and why it asked. */
    data class Look(val at: Long, val why: String?)

    /** A talk that is running, and whether it is expanded. */
    class Live(
        val controller: ChatController,
        val talk: Talk,
        val sessionId: String,
        /** The machine the talk goes to; null for the phone itself. */
        val host: Any?,
        /** When the talk started; asks from before it are not answered. */
        internal val since: Long,
    ) { val expanded = MutableStateFlow(false) }

    companion object {
        /** How long an ended talk's card stays. */
        internal const val ENDED_MS = 5_000L

        /** How long an unavailable talk's card stays when no remedy is offered. */
        internal const val UNAVAILABLE_MS = 12_000L

        /** How long an unavailable talk's card stays when a remedy is offered. */
        internal const val UNAVAILABLE_REMEDY_MS = 60_000L

        /** How long an unanswered call rings. */
        internal const val RING_MS = 90 * 1000L

        /**
         * How long a talk's card lingers after its [phase]: null keeps it, as while it is expanded or while
         * its remedy is busy.
         */
        fun lingerOf(phase: MachineTalk.Phase, expanded: Boolean, remedy: Talk.Remedy?): Long? = when {
            expanded -> null
            // A busy remedy keeps the card; an offered one keeps it 60 s, and without one it stays
            // 12 s.
            phase == MachineTalk.Phase.Unavailable ->
                if (remedy?.busy == true) null else if (remedy != null) UNAVAILABLE_REMEDY_MS else UNAVAILABLE_MS
            phase == MachineTalk.Phase.Ended -> ENDED_MS
            else -> null
        }

        /** The call ringing right now; only one rings at a time. */
        private val _incoming = MutableStateFlow<PresenceCall?>(null)
        val incoming: StateFlow<PresenceCall?> = _incoming

        /** The talk is away from the app. */
        const val AWAY = "вне приложения"

        /** Away, and the whole screen can be seen. */
        const val AWAY_SEEN = "вне приложения, весь экран можно посмотреть"

        /** What a whole-screen shot shows when it does not say. */
        const val WHOLE = "весь экран телефона, вне приложения"

        /** Away, and the whole screen is turned off in the settings. */
        const val AWAY_OFF = "ZenmeRex свёрнут, а весь экран смотреть не разрешено: в «Настройках разговора» выключено «Видеть весь экран»"

        /** Away, and the screen recording was not allowed or was stopped. */
        const val AWAY_REFUSED = "ZenmeRex свёрнут, а запись экрана в этом разговоре не разрешена: на вопрос телефона не нажали «Начать» или запись остановили"

        /** The phone's whole screen is shown, but gave no frame. */
        const val NO_FRAME = "телефон не отдал кадр экрана"

        /** The computer's whole screen is shown, but gave no shot. */
        const val NO_SHOT = "компьютер не отдал снимок экрана"

        /** Away, and showing the computer's screen is hidden in this talk. */
        const val AWAY_HIDDEN = "ZenmeRex свёрнут, а показ экрана в этом разговоре скрыт значком у лица ассистента"

        const val NOT_DRAWN = "экран приложения не нарисовался"
        const val NOT_TAKEN = "снимок не сделан"
        const val SCREENS_OFF = "показ экрана выключен в «Настройках разговора»"

        /** Rows one look reads. */
        private const val ROWS = 20

        /** JPEG quality of the app's own screen. */
        const val JPEG_QUALITY = 80

        /** JPEG quality of a computer's whole screen. */
        const val COMPUTER_JPEG_QUALITY = 90

        /** Longest side of a computer's whole-screen shot; a phone's is 1440. */
        const val WHOLE_MAX_SIDE = 2560

        /** The live talk and the talks that hold it, or null when none runs. */
        val active = MutableStateFlow<Pair<Live, LiveTalks>?>(null)

        /** Rings [call] when calls are agreed to, it is not quiet time, and no talk runs. */
        fun ring(call: PresenceCall, prefs: AppPrefs): Boolean {
            // Returns false without ringing; the caller decides what to do with the call.
            if (prefs.presenceIncoming() != PresenceIncoming.Agreed || prefs.presenceQuiet() || active.value != null) {
                return false
            }
            _incoming.value = call
            return true
        }

        /** Stops the ringing — of [call] only, when it is given, so a newer call stays. */
        fun later(call: PresenceCall? = null) {
            // Clears only while this call still rings, so a newer call that replaced it keeps
            // ringing.
            if (call == null) _incoming.value = null else _incoming.compareAndSet(call, null)
        }

        /** The call answered last, until its chat is asked for. */
        internal val answered = MutableStateFlow<PresenceCall?>(null)

        /** Answers [call]: it stops ringing and waits for its chat to open ([ChatRegistry.requestOpenChat]). */
        fun accept(call: PresenceCall) {
            later(call)
            answered.value = call
        }

        /** The call a plan's notice makes; null for any other notice. */
        fun callOf(notice: WorkNotice): PresenceCall? {
            // Only plan notices whose outcome is in PLAN_KINDS make a call.
            val plan = notice.takeIf { it.sourceKind == WorkNotice.Kind.Plan && it.outcome in PresenceIncoming.PLAN_KINDS }
                ?: return null
            // "План: Купить хлеб" becomes "ты просил напомнить — купить хлеб".
            val asked = plan.text.removePrefix("План: ")
                .replaceFirstChar { it.lowercase() }
            return PresenceCall(plan.sessionId, "ты просил напомнить — $asked", plan.at)
        }

        /** The assistant's name and avatar from the settings; a session without one is called "ассистентом". */
        fun faceOf(session: SessionInfo?, settings: JsonObject?): Pair<String, String?> =
            (session?.let { if (Assistants.isAssistant(it)) Assistants.nameOf(settings, it) else it.title } ?: "ассистентом") to
                session?.let { Assistants.avatarOf(settings, it) }

        private const val TAG = "Talk"
    }
}
