/*
 * Runs voice dictation for one draft as a state machine published through state. A take moves from
 * Idle to Recording to Transcribing, then back to Idle with the words inserted. It becomes Waiting
 * when no route is reachable, Failed when hearing throws, and Unavailable when the microphone or
 * the route is missing. Each take's operation id maps to its file in takes; the file leaves takes
 * once heard and deleted, and moves into kept when hearing fails or a new take replaces a waiting
 * one. finishDictation passes the file to hear, which resolves a route, splits the audio with
 * LongSpeech and inserts the words at the draft's cursor; hear cancels any earlier job before
 * launching its own.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.AudioRecorder
import com.zenmerex.app.core.voice.LongSpeech
import com.zenmerex.app.core.voice.PcmWav
import com.zenmerex.app.core.voice.SpeechNodeFinder
import com.zenmerex.app.core.voice.SttAction
import com.zenmerex.app.core.voice.SttException
import com.zenmerex.app.core.voice.SttHints
import com.zenmerex.app.core.voice.SttRoute
import com.zenmerex.app.core.voice.SttRoutes
import com.zenmerex.app.core.voice.SttWords
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Voice typing into one [draft]: records a take with [recorder], hears it on the route the
 * speech settings pick (the chat's computer or the recognition server) and puts the words into
 * the draft, sending it when asked. A take that could not be heard stays on disk as a kept
 * recording until it is sent, saved or dropped.
 */
class Dictator(
    internal val recorder: AudioRecorder,
    private val prefs: AppPrefs,
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val draft: DictationDraft,
    internal val nodes: SpeechNodeFinder,
    private val words: SttWords = SttWords.dictation,
    /** The computer of the chat being dictated into; null outside a chat. */
    private val chatMachine: () -> String? = { null },
) {
    internal val _state = MutableStateFlow<Dictation>(Dictation.Idle)
    val state: StateFlow<Dictation> = _state

    /** The newest level samples of the take being recorded, 0..1. */
    internal val _levels = MutableStateFlow<List<Float>>(emptyList())
    val levels: StateFlow<List<Float>> = _levels

    private val _where = MutableStateFlow("")
    /** Where the words are heard: the computer's name, the server, or blank before a route is known. */
    val where: StateFlow<String> = _where

    /** Stand-ins the preview sets: whether the speech link is up, the route, and the recogniser of one piece. */
    var linkUp: (() -> Boolean)? = null
    // When set, route uses this instead of asking nodes; its Boolean argument is the fresh flag.
    var routeOverride: ((Boolean) -> SttRoute?)? = null
    // When set, every piece is recognised through this instead of SpeechNodeFinder.
    var recogniserOverride: (suspend (File, SttRoute) -> String)? = null

    /** The file of each take by its operation id, while it is still on disk. */
    private val takes = LinkedHashMap<String, File>()
    /** Takes kept after a failure, oldest first. */
    private val kept = LinkedHashSet<File>()
    // The hearing coroutine; hear replaces it, and cancelDictation and dispose cancel it.
    private var job: Job? = null
    // The level-sampling coroutine started with each take; finishing, cancelling and dispose stop
    // it.
    private var poll: Job? = null

    val sendsFiles: Boolean get() = draft.sendsFiles

    fun elapsedMs(): Long = recorder.elapsedMs

    /** Shows [text] where the draft shows its notes. */
    fun tell(text: String) = draft.say(text)

    /** Shows a state that is not a take (e.g. why speech is unavailable) while nothing runs. */
    fun notice(d: Dictation) {
        // A notice never overwrites a recording, transcribing, waiting or failed take.
        if (_state.value is Dictation.Idle || _state.value is Dictation.Unavailable) _state.value = d
    }

    /** A press of the microphone: stops a running take, otherwise runs [start]. */
    fun onMicPressed(start: () -> Unit) {
        // A press while hearing does nothing, so a take that is being transcribed cannot be
        // stopped again.
        when (_state.value) {
            is Dictation.Recording -> finishDictation(send = false)
            is Dictation.Transcribing -> Unit
            else -> start()
        }
    }

    fun startDictation() {
        // Does nothing while recording or hearing; past this guard, a Waiting take's file moves
        // from takes to kept, so the new take does not leave it untracked.
        if (_state.value is Dictation.Recording || _state.value is Dictation.Transcribing) return
        (_state.value as? Dictation.Waiting)?.let { w -> takes.remove(w.opId)?.let { kept += it } }
        // If the recorder throws, the state turns Unavailable with the error text and no operation
        // id is created.
        val file = try {
            recorder.start()
        } catch (e: Exception) {
            _state.value = Dictation.Unavailable("Микрофон не открылся: ${ErrorText.of(e)}")
            return
        }
        // A fresh random id keys this take's file until it is heard or dropped.
        val opId = UUID.randomUUID().toString()
        takes[opId] = file
        // Levels are cleared so the meter starts empty for the new take.
        _levels.value = emptyList()
        _state.value = Dictation.Recording(opId, System.currentTimeMillis())
        // Kept in poll so that finishing, cancelling or disposing stops the sampling.
        poll = scope.launch { pollLevels(this) }
    }

    /** True while this dictator's recorder is the one capturing. */
    internal fun ownsDictation(): Boolean = recorder.isRecording

    /** The take being recorded or heard no longer sends the draft when done. */
    fun dropSendAfter() {
        // Clears sendAfter in either active state; other states carry no send flag.
        when (val s = _state.value) {
            is Dictation.Recording -> _state.value = s.copy(sendAfter = false)
            is Dictation.Transcribing -> _state.value = s.copy(sendAfter = false)
            else -> Unit
        }
    }

    /** Ends the take and hears it; with [send] the draft is sent once the words are in. */
    fun finishDictation(send: Boolean, keepOpen: Boolean = false) {
        // Only a Recording state can be finished; in any other state the call does nothing.
        val rec = _state.value as? Dictation.Recording ?: return
        poll?.cancel()
        // A null file means nothing usable was captured: the id is dropped, the state returns to
        // Idle, and the recorder's failure text, if any, is shown as a note.
        val file = recorder.stop()
        if (file == null) {
            takes.remove(rec.opId)
            _state.value = Dictation.Idle
            recorder.failure?.let { tell(it) }
            return
        }
        // The file returned by stop replaces the one stored at start under the same id.
        takes[rec.opId] = file
        // The draft is sent if either this call asks for it or the take was already marked
        // sendAfter.
        hear(rec.opId, file, send || rec.sendAfter, keepOpen)
    }

    /** Drops the running take or transcription without putting words anywhere. */
    fun cancelDictation() {
        // Stops polling, hearing and the recorder without a result, then deletes the file of the
        // take the state names; a Failed take falls to the else branch, so its file stays among
        // kept.
        poll?.cancel()
        job?.cancel()
        recorder.stopQuietly()
        when (val s = _state.value) {
            is Dictation.Recording -> takes.remove(s.opId)?.delete()
            is Dictation.Transcribing -> takes.remove(s.opId)?.delete()
            is Dictation.Waiting -> takes.remove(s.opId)?.delete()
            else -> Unit
        }
        _state.value = Dictation.Idle
    }

    /** Hears the failed or waiting take again; without a take, checks the route again. */
    fun retryDictation() {
        when (val s = _state.value) {
            is Dictation.Failed -> {
                // A failure without audio cannot be retried.
                val audio = s.audio ?: return
                // Reuses the id still mapped to this file, or creates a new one.
                val opId = takes.entries.firstOrNull { it.value == audio }?.key ?: UUID.randomUUID().toString()
                takes[opId] = audio
                // The file leaves kept while it is heard again; hear puts it back if hearing fails
                // again.
                kept.remove(audio)
                // Retries never send the draft and never start a new take.
                hear(opId, audio, send = false, keepOpen = false)
            }
            is Dictation.Waiting -> takes[s.opId]?.let { hear(s.opId, it, send = false, keepOpen = false) }
            is Dictation.Unavailable -> scope.launch {
                // Resolves the route again with fresh set: a still unavailable route updates the
                // message, null leaves the state unchanged, and any usable route returns the state
                // to Idle.
                when (val r = route(fresh = true)) {
                    is SttRoute.Unavailable -> _state.value = Dictation.Unavailable(r.message, r.action, r.waiting)
                    null -> Unit
                    else -> _state.value = Dictation.Idle
                }
            }
            else -> Unit
        }
    }

    /** Gives up on the piece that failed; the take stays among the kept recordings. */
    fun skipPiece() = dismissDictationError()

    fun dismissDictationError() {
        // Only error states are cleared; a running or waiting take is left alone.
        if (_state.value is Dictation.Failed || _state.value is Dictation.Unavailable) _state.value = Dictation.Idle
    }

    fun runSttAction(action: SttAction) {
        // Any failure of the step shows up as a note and leaves the state unchanged.
        scope.launch { runCatching { runSttStep(action) }.onFailure { tell(ErrorText.of(it)) } }
    }

    /** Deletes the take [id] (an operation id or a kept file's path) for good. */
    fun dropRecording(id: String) {
        // The id is tried first as an operation id, then as the path of a kept file.
        val file = takes.remove(id) ?: kept.firstOrNull { it.path == id }
        if (file != null) {
            kept.remove(file)
            file.delete()
        }
        // If the current state concerns this take, it is cancelled too, so no state refers to a
        // deleted file.
        if (recordingOf(_state.value) == id) cancelDictation()
    }

    /** The id of the take [d] is about, or null when it has none. */
    fun recordingOf(d: Dictation): String? = when (d) {
        is Dictation.Recording -> d.opId
        is Dictation.Transcribing -> d.opId
        is Dictation.Waiting -> d.opId
        is Dictation.Failed -> d.audio?.path
        else -> null
    }

    /** How long the take [opId] runs, in ms. */
    fun recordingMs(opId: String): Long =
        (takes[opId] ?: kept.firstOrNull { it.path == opId })?.let { PcmWav.durationMs(it) } ?: 0L

    /** This dictator's kept takes, or with [all] every take kept beside them. */
    fun keptRecordings(all: Boolean): List<File> {
        // Only kept files that are still on disk are returned.
        val own = kept.filter { it.isFile }
        if (!all) return own
        // With all set, every .wav file in the folders of this dictator's kept and active takes is
        // added, except the active takes themselves. The added files are sorted oldest first and
        // come after this dictator's own kept files.
        val dirs = (own + takes.values).mapNotNull { it.parentFile }.distinct()
        val others = dirs.flatMap { d -> d.listFiles { f -> f.isFile && f.extension == "wav" }.orEmpty().toList() }
        return (own + others.filter { it !in own && it !in takes.values }.sortedBy { it.lastModified() })
    }

    // Pairs this dictator's kept takes with every kept take found beside them.
    fun keptRecordings(): KeptRecordings = KeptRecordings(keptRecordings(false), keptRecordings(true))

    /** Sends kept takes as files through the draft; they leave the kept list. */
    fun sendRecordings(files: List<File>) {
        // The draft sends the files, then they leave kept; this method deletes nothing.
        draft.sendFiles(files)
        kept.removeAll(files.toSet())
    }

    /** The screen went away: a running take is ended and heard into the draft. */
    fun onBackground() {
        // Only an active recording is finished, and it is heard without sending.
        if (_state.value is Dictation.Recording) finishDictation(send = false)
    }

    // Stops polling, hearing and the recorder, but leaves the files, the kept list and the state
    // as they are.
    fun dispose() {
        poll?.cancel()
        job?.cancel()
        recorder.stopQuietly()
    }

    /** For previews: shows [d] as the state. */
    fun previewDictation(d: Dictation) {
        _state.value = d
    }

    private fun hear(opId: String, file: File, send: Boolean, keepOpen: Boolean) {
        // The state turns Transcribing before the route is known, so hearing shows at once.
        _state.value = Dictation.Transcribing(opId, send)
        // Any earlier hearing is cancelled, so only one job writes results.
        job?.cancel()
        job = scope.launch {
            try {
                val route = route(fresh = false)
                // Anything but a Machine or Server route parks the take as Waiting. A null route
                // is marked offline with a default message; an Unavailable route brings its own
                // message, action and waiting flag.
                if (route !is SttRoute.Machine && route !is SttRoute.Server) {
                    val u = route as? SttRoute.Unavailable
                    _state.value = Dictation.Waiting(opId, u?.message ?: "Нет связи", u?.action, u?.waiting ?: false, offline = u == null)
                    return@launch
                }
                // The file is planned into pieces; the progress callback updates piece and pieces
                // only while the state is still Transcribing.
                val pieces = LongSpeech.planOf(file)
                val text = LongSpeech.recognise(file, pieces, progress = { piece, count ->
                    (_state.value as? Dictation.Transcribing)?.let { _state.value = it.copy(piece = piece, pieces = count) }
                }) { piece ->
                    recogniserOverride?.invoke(piece, route) ?: SpeechNodeFinder.recognise(
                        client, route, piece, prefs.sttLanguage, SttHints.prompt(client, prefs),
                        client.happierSttConfig()?.model,
                    )
                }
                // sendAfter is read again from the state because dropSendAfter may have cleared it
                // during hearing.
                val sendAfter = (_state.value as? Dictation.Transcribing)?.sendAfter ?: send
                // The take leaves takes and its file is deleted on the IO dispatcher before the
                // words go in.
                takes.remove(opId)
                withContext(Dispatchers.IO) { file.delete() }
                put(text)
                _state.value = Dictation.Idle
                if (sendAfter && text.isNotBlank()) draft.send()
                // With keepOpen, the next take starts right away.
                if (keepOpen) startDictation()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On any other error the file is kept for a retry or for sending; errors that are
                // not SttException count as retryable.
                kept += file
                val retryable = (e as? SttException)?.retryable ?: true
                _state.value = Dictation.Failed(ErrorText.of(e), file, retryable)
            }
        }
    }

    /** Inserts [text] at the draft's cursor, spaced from the words around it. */
    private fun put(text: String) {
        // Blank results change nothing, and draft.heard is not called for them.
        val words = text.trim()
        if (words.isEmpty()) return
        draft.heard(words)
        val v = draft.value
        // The end is clamped to the text and the start to the end, so a stale selection cannot
        // index past the text; a selected range is replaced by the words.
        val at = v.selection.max.coerceIn(0, v.text.length)
        val before = v.text.substring(0, v.selection.min.coerceIn(0, at))
        val after = v.text.substring(at)
        // Example: in "hello|world" with the cursor at 5, heard "there" gets a leading and a
        // trailing space, giving "hello there world" with the cursor at 12.
        val lead = if (before.isNotEmpty() && !before.last().isWhitespace()) " " else ""
        val tail = if (after.isNotEmpty() && !after.first().isWhitespace()) " " else ""
        val insert = lead + words + tail
        draft.put(TextFieldValue(before + insert + after, TextRange(before.length + insert.length)))
    }

    /** The route for hearing, or null when the computers could not be asked. */
    private suspend fun route(fresh: Boolean): SttRoute? {
        // A link reported as down returns null without asking anyone; an unset linkUp counts as
        // up.
        if (linkUp?.invoke() == false) return null
        // With routeOverride set, node lookup is skipped, and where shows a machine name or blank.
        routeOverride?.let { pick -> return pick(fresh).also { _where.value = (it as? SttRoute.Machine)?.name.orEmpty() } }
        // The server route comes from the preferences resolved against the client's STT config.
        val server = SttRoutes.server(prefs.resolveStt(client.happierSttConfig()))
        val route = try {
            // The first of the pair that nodes returns is the route; lookup errors become null,
            // while cancellation still propagates.
            nodes.sttRoute(server, chatMachine(), fresh, words).first
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        _where.value = when (route) {
            is SttRoute.Machine -> route.name
            is SttRoute.Server -> "сервер распознавания"
            else -> ""
        }
        return route
    }
}

/** How a kept take is named when it is sent or saved: "Запись 15.12 14-03.wav". */
internal fun recordingName(file: File): String =
    "Запись " + java.text.SimpleDateFormat("dd.MM HH-mm", java.util.Locale.forLanguageTag("ru")).format(java.util.Date(file.lastModified())) + ".wav"
