/*
 * Speaks the assistant's reply to one user request once, then disarms. arm records a baseline of
 * the chat: the user messages already known, the highest transcript seq and the agent text present
 * at that moment. It then picks either the latest own request or, while the composer still holds
 * input, the next message sent. It re-checks on every change of transcript, sessions, outgoing
 * queue, preferences, dictation or speaker state. When the server's turn list gives completed
 * bounds for that request and the local transcript covers them, only agent text added since arming
 * goes to say, and clearRequest is the single teardown path for cancel, close and every abort.
 */
package com.zenmerex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.Dictation
import com.zenmerex.app.ui.chat.buildChatItems
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * readTurns defaults to a GET of the session's turns endpoint and say defaults to
 * controller.speak; permitted is checked at arming and again at several later steps, and tell
 * reports each refusal or abandonment.
 */
class FloatingRequestSpeech(
    private val client: HappierClient,
    private val prefs: AppPrefs,
    private val permitted: () -> Boolean,
    private val tell: (String) -> Unit,
    private val readTurns: suspend (String) -> JsonElement = { sid ->
        check(!client.isPreview()) { "В этом макете нет серверных границ запроса" }
        Http.request(
            "GET",
            client.creds.serverUrl.trimEnd('/') + "/v1/sessions/${URLEncoder.encode(sid, "UTF-8")}/turns",
            client.creds.token,
        )
    },
    private val say: (ChatController, ChatItem.AgentText) -> Job = { controller, item -> controller.speak(item) },
) : AutoCloseable {
    // SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs the
    // collectors that mutate the fields below on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watch: Job? = null
    // Waits for the speech to end and then disarms.
    private var playback: Job? = null
    private var speech: Job? = null
    // Controller whose speech clearRequest may stop.
    private var owner: ChatController? = null
    // Key of the speech item this class started, used to tell its own speech apart from other
    // speech in the speaker state.
    private var speechKey: String? = null

    // True from a successful arm until the reply has been spoken or the request is cleared.
    var active by mutableStateOf(false)
        private set
    // True while no request is chosen yet and the watcher waits for the next message to be sent.
    var waitingForSend by mutableStateOf(false)
        private set

    fun arm(c: ChatController) {
        // Cancelling first drops any previous watcher and stops its speech, so each refusal below
        // leaves nothing armed.
        cancel()
        val sid = c.sessionId.value ?: return
        if (!permitted()) return tell("Озвучка недоступна, пока текст скрыт или помощник заблокирован.")
        if (prefs.autoSpeak(sid)) return tell("Озвучка всех ответов уже включена в настройках этого чата.")
        if (c.speakerState?.value is Speaker.State.Busy) return tell("Сначала завершите текущую озвучку.")
        val baseline = items(c)
        // Identities of every visible user message plus queued outgoing ids; only messages outside
        // this set can become the request later, and the set grows on each emission.
        val before = baseline
            .filterIsInstance<ChatItem.User>()
            .mapTo(mutableSetOf(), FloatingRequestSpeech::identity)
            .apply { addAll(c.outgoing.value.map { it.localId }) }
        // A user row with a seq above this value counts as sent after arming; an empty transcript
        // gives 0.
        var observedSeq = client.transcript(sid).value.rows.values.maxOfOrNull { it.seq } ?: 0L
        val newOutgoingIds = linkedSetOf<String>()
        // Agent text per item key at arming, so that only text appended later is spoken (see
        // newText).
        val oldText = baseline.filterIsInstance<ChatItem.AgentText>()
            .associate { it.key to it.text }
        var request = baseline.filterIsInstance<ChatItem.User>()
            .lastOrNull { it.from == null && !it.scheduled }
        // Input left in the composer means the user is about to send, so the existing request is
        // dropped and the next one is awaited; the same happens when no earlier own request
        // exists.
        waitingForSend = c.text.value.text.isNotBlank() || c.attachments.value.isNotEmpty() || request == null
        if (waitingForSend) request = null
        owner = c
        active = true
        // Set once say has been called, so later emissions never start a second speech.
        var consumed = false
        // Cache for readTurns: the turns are fetched again only when the latest turn id, status,
        // observation time or the transcript refresh count changes.
        var projectionKey: List<Any?>? = null
        var projection: JsonElement? = null
        watch = scope.launch {
            // The inner combine only signals that something changed; the outer one passes the
            // current speaker state into each pass.
            combine(
                combine(
                    client.transcript(sid),
                    client.sessions,
                    c.outgoing,
                    prefs.version,
                    c.dictation,
                ) { _, _, _, _, _ -> Unit },
                c.speakerState ?: flowOf(Speaker.State.Idle),
            ) { _, state -> state }.collect { speaking ->
                if (!active) return@collect
                // Another speech holding the speaker ends the request, while this class's own Busy
                // state passes.
                if (speaking is Speaker.State.Busy && speaking.key != speechKey) {
                    clearRequest(); return@collect
                }
                if (!permitted() || prefs.autoSpeak(sid) || c.dictation.value is Dictation.Recording) {
                    clearRequest(); return@collect
                }
                val all = items(c)
                val users = all.filterIsInstance<ChatItem.User>()
                    .filter { it.from == null && !it.scheduled }
                // Chooses the first own, unscheduled user item outside before that is a new
                // outgoing id or has a higher seq; with observedSeq 40, an unseen row with seq 41
                // qualifies.
                if (request == null) {
                    newOutgoingIds += c.outgoing.value
                        .filter { !it.afterUsageReset && it.deliverAt == null && !before.contains(it.localId) }
                        .map { it.localId }
                    val next = users.firstOrNull {
                        !before.contains(identity(it)) &&
                            (it.localId in newOutgoingIds || (it.seq ?: 0L) > observedSeq)
                    }
                    // Everything seen now joins before, so a message skipped on this pass can't be
                    // picked on a later one.
                    before += users.map(FloatingRequestSpeech::identity)
                    observedSeq = maxOf(
                        observedSeq,
                        client.transcript(sid).value.rows.values.maxOfOrNull { it.seq } ?: 0L,
                    )
                    if (next == null) return@collect
                    request = next
                    waitingForSend = false
                }
                val selected = request!!
                val position = users.indexOfFirst { identity(it) == identity(selected) }
                // A newer own message supersedes the request: with three users, positions 0 and 1
                // clear it, while position 2 or -1 (not shown yet) goes on.
                if (position in 0 until users.lastIndex) { clearRequest(); return@collect }
                if (consumed) return@collect
                // The request needs its server seq; a message still only queued locally waits.
                val user = users
                    .firstOrNull { identity(it) == identity(selected) && it.seq != null }
                    ?: return@collect
                val session = client.sessions.value[sid] ?: run { clearRequest(); return@collect }
                // Waits while the session works or the transcript is loading, busy or in error.
                if (session.isWorking) return@collect
                val transcript = client.transcript(sid).value
                if (!transcript.loaded || transcript.busy || transcript.error != null) return@collect
                val key = listOf(
                    session.latestTurnId,
                    session.latestTurnStatus,
                    session.latestTurnStatusObservedAt,
                    transcript.refreshes,
                )
                val response = try {
                    if (projection == null || key != projectionKey) {
                        projection = readTurns(sid)
                        projectionKey = key
                    }
                    projection!!
                } catch (exception: CancellationException) {
                    // Cancelling the watcher must not be reported as a fetch error.
                    throw exception
                } catch (exception: Exception) {
                    tell("Не удалось получить границы ответа: ${ErrorText.of(exception)}. Доступна ручная озвучка.")
                    clearRequest(); return@collect
                }
                // State may have changed during the suspending fetch, so it is checked again.
                if (!active || !permitted()) { clearRequest(); return@collect }
                val turn = FloatingSpeechTurn.forRequest(response, sid, user.seq!!)
                if (turn == null) {
                    // Without a matching turn, a response counts as valid only at version 1, for
                    // this session and when no turn anchors user.seq. Invalid responses end the
                    // request. Valid ones end it when the turn status was observed at or after the
                    // request's creation time, and keep waiting when it was observed earlier.
                    val turns = getArr(response["turns"]).orEmpty()
                    val knownRequest = turns.any { turn ->
                        val anchors = turn["transcriptAnchors"]
                        getLong(anchors["startUserMessageSeq"]) == user.seq ||
                            getArr(anchors["userMessageSeqs"]).orEmpty().any { getLong(it) == user.seq }
                    }
                    val validResponse = getLong(response["v"]) == 1L &&
                        getStr(response["sessionId"]) == sid && !knownRequest
                    if (validResponse && (session.latestTurnStatusObservedAt ?: 0L) >= user.createdAt) {
                        tell("Сервер не указал однозначные границы ответа на этот запрос. Воспользуйтесь ручной озвучкой.")
                        clearRequest()
                    } else if (!validResponse) {
                        tell("Сервер не указал однозначные границы ответа на этот запрос. Воспользуйтесь ручной озвучкой.")
                        clearRequest()
                    }
                    return@collect
                }
                // Wait until the completed turn and its request are fully present in the local transcript.
                when {
                    turn.status == "in_progress" -> return@collect
                    turn.status != "completed" || turn.rolledBack -> { clearRequest(); return@collect }
                    // Waits until the transcript is synced through turn.end, holds the request row
                    // and reaches down to turn.start (an empty transcript also waits), and until
                    // holeAbove reports nothing for turn.start - 1.
                    transcript.syncedSeq < turn.end ||
                        transcript.rows.values.none { it.seq == user.seq } ||
                        transcript.rows.values.minOfOrNull { it.seq }?.let { it > turn.start } != false ||
                        client.holeAbove(sid, turn.start - 1) != null -> return@collect
                }
                // Finished agent text in the turn's seq range with no to target, each cut to the
                // text added since arming; an item whose text no longer starts with its old text
                // is dropped.
                val parts = all.filterIsInstance<ChatItem.AgentText>()
                    .filter { item ->
                        item.seq != null && item.seq in turn.start..turn.end &&
                            !item.streaming && item.to == null
                    }
                    .mapNotNull { item -> newText(item.text, oldText[item.key])?.let { item.copy(text = it) } }
                if (parts.isEmpty()) {
                    tell("Новых текстовых частей этого ответа нет.")
                    clearRequest(); return@collect
                }
                // Last check before speaking: the request must still be the latest own message.
                if (c.dictation.value is Dictation.Recording || prefs.autoSpeak(sid) ||
                    !permitted() || items(c).filterIsInstance<ChatItem.User>()
                        .lastOrNull { it.from == null && !it.scheduled }?.let(FloatingRequestSpeech::identity) !=
                    identity(user)
                ) { clearRequest(); return@collect }
                consumed = true
                // Unique per session and turn.
                speechKey = "floating-request:$sid:${turn.id}"
                // The first part's fields carry the combined text, with the parts separated by
                // blank lines.
                speech = say(c, parts.first().copy(
                    key = speechKey!!, text = parts.joinToString("\n\n") { it.text },
                ))
                // Launched on scope rather than as a child of watch, so watch?.cancel() here
                // doesn't cancel this job. It disarms only after the speech job ends and the
                // speaker is no longer busy with speechKey, without stopping any speech.
                playback = scope.launch {
                    speech?.join()
                    c.speakerState?.first { it !is Speaker.State.Busy || it.key != speechKey }
                    active = false; waitingForSend = false; watch?.cancel()
                }
            }
        }
    }

    // Rebuilds the chat item list from the transcript rows, the session's working flag, the
    // outgoing queue and the pending and transcript local ids; it is empty when the controller has
    // no session.
    private fun items(c: ChatController): List<ChatItem> {
        val sid = c.sessionId.value ?: return emptyList()
        val transcript = client.transcript(sid).value
        val info = client.sessions.value[sid]
        val normalized = ChatNormalizer.normalize(
            transcript.rows.values.toList(), info?.isWorking == true,
        )
        return buildChatItems(
            normalized, c.outgoing.value,
            client.pending(sid).value.map { it.localId }.toSet(),
            transcript.rows.values.mapNotNull { it.localId }.toSet(),
        )
    }

    fun cancel() = clearRequest()

    // Stops the speaker only when it is busy with this class's speechKey, so speech started
    // elsewhere goes on. speechKey and owner are cleared after that check because the check reads
    // them, and repeated calls change nothing further.
    private fun clearRequest() {
        active = false; waitingForSend = false
        watch?.cancel(); watch = null; playback?.cancel(); playback = null
        speech?.cancel(); speech = null
        val c = owner
        if ((c?.speakerState?.value as? Speaker.State.Busy)?.key == speechKey &&
            speechKey != null && c != null
        ) c.stopSpeaking()
        speechKey = null; owner = null
    }

    // Once the scope is cancelled, coroutines launched by later arm calls never run.
    override fun close() { cancel(); scope.cancel() }

    // newText example: before "Hi" and text "Hi there" give "there"; text "Hello" gives null.
    companion object {
        // Local id when present, otherwise the item key.
        private fun identity(item: ChatItem.User) = item.localId ?: item.key

        // Trimmed text added after [before]; null when nothing new is left.
        internal fun newText(text: String, before: String?): String? =
            (if (before == null) text else text.takeIf { it.startsWith(before) }?.removePrefix(before))
                ?.trim()?.takeIf(String::isNotBlank)
    }
}
