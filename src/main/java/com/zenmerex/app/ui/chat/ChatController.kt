package com.zenmerex.app.ui.chat

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.outbox.OutboxItem
import com.zenmerex.app.core.people.PeopleFiles

import java.io.File
import java.util.UUID

import kotlinx.serialization.json.JsonObject
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.neural.ProviderSelection
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.SpeechNodeFinder
import com.zenmerex.app.core.voice.SpeechNodes
import com.zenmerex.app.core.voice.SttAction
import com.zenmerex.app.core.voice.SttHints
import com.zenmerex.app.core.voice.SttClient
import com.zenmerex.app.core.voice.SttModels
import com.zenmerex.app.core.voice.SttRoute
import com.zenmerex.app.core.voice.SttRoutes
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkShot
import com.zenmerex.desktop.DesktopClipboard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Лента чата: строки [rows] плюс исходящие, чей `localId` ещё не попал ни в pending-, ни в
 * committed-набор.
 */
fun buildChatItems(
    rows: List<ChatItem>,
    outgoing: List<OutgoingMessage>,
    pendingLocalIds: Set<String>,
    committedLocalIds: Set<String>,
): List<ChatItem> {
    // An outgoing message stops being shown as a local item once its localId appears in either
    // set.
    val localIto = outgoing.filter { it.localId !in pendingLocalIds && it.localId !in committedLocalIds }
        .map {
            ChatItem.User(
                key = "out-${it.localId}",
                text = it.text,
                attachments = it.attachmentRefs,
                createdAt = it.createdAt,
                state = when (it.state) {
                    "failed" -> "failed"
                    "paused" -> "paused"
                    "waiting" -> "waiting"
                    "uploading" -> "uploading"
                    else -> "sending"
                },
                localId = it.localId,
                error = it.error,
                replyTo = it.replyTo,
                forward = it.forward,
            )
        }
    // Local items always come after the rows, in outbox order.
    return rows + localIto
}

fun OutboxItem.toOutgoingMessage(): OutgoingMessage = OutgoingMessage(
    localId = localId,
    text = displayText ?: text,
    attachments = emptyList(),
    createdAt = createdAt,
    state = when (state) {
        OutboxItem.State.Waiting -> "waiting"
        // A sending item that still has a preparation is shown as "uploading".
        OutboxItem.State.Sending -> if (preparation != null) "uploading" else "sending"
        OutboxItem.State.Failed -> "failed"
    },
    error = error ?: preparationStatus,
    delivery = delivery,
    deliverAt = deliverAt,
    afterUsageReset = afterUsageReset,
    // Цитата, пересылка и ссылки вложений восстанавливаются из extraMeta.
    replyTo = Replies.parse(JsonObject(extraMeta)),
    forward = Forwards.parse(JsonObject(extraMeta)),
    uploadedAttachments = AttachmentRef.parse(JsonObject(extraMeta)),
)

/**
 * Привязки аккаунтов для запуска: выбранный аккаунт, если он ещё действителен, иначе аккаунт по
 * умолчанию. null — у агента нет выбора аккаунта.
 */
fun launchAccountBindings(state: ConnectedAccounts.State, l: LaunchConfig): JsonObject? {
    if (!state.hasChoice(l.agent.id)) return null
    // A chosen account that is no longer valid falls back to the agent's default.
    val choice = l.account?.takeIf { state.valid(it) } ?: state.defaultOf(l.agent.id)
    return ConnectedAccounts.bindings(l.agent.id, choice)
}

/**
 * Модели машины в её порядке (с опубликованными данными, где они есть), затем опубликованные,
 * которых на машине нет. Пустой список машины — только опубликованные.
 */
fun mergeModels(machine: List<ModelInfo>, published: List<ModelInfo>): List<ModelInfo> {
    if (machine.isEmpty()) return published
    val byId = published.associateBy { it.id }
    val ids = machine.map { it.id }.toSet()
    // A published entry replaces the machine entry with the same id at the machine's position.
    // Example: machine [a, b] and published [b', c] give [a, b', c].
    return machine.map { byId[it.id] ?: it } + published.filter { it.id !in ids }
}

/** Источник вложения из готового файла; [onRelease] вызывается один раз при освобождении. */
fun retainedFileSource(
    file: File,
    name: String,
    mime: String?,
    onRelease: () -> Unit,
): AttachmentSource = object : AttachmentSource {
    private var released = false

    override fun copyInto(spool: File): AttachmentDraft {
        // copyInto after release() fails with IllegalStateException.
        check(!released) { "Вложение уже закрыто" }
        // Предел размера вложения — 2000 МиБ.
        check(file.length() <= 2097152000L) { PeopleFiles.overLimit() }
        val (out, safe) = spoolFile(spool, name, mime)
        try {
            file.copyTo(out, overwrite = true)
        } catch (e: Exception) {
            // A failed copy leaves no partial temp file in the spool; the original exception is
            // rethrown.
            out.delete()
            throw e
        }
        return AttachmentDraft(UUID.randomUUID().toString(), out, safe, mime, out.length())
    }

    override fun release() {
        if (!released) {
            // onRelease runs before the flag is set, so if it throws, released stays false and a
            // later release() calls it again.
            onRelease()
            released = true
        }
    }
}

/**
 * Временный файл в [spool] под вложение и безопасное имя. Расширение берётся из имени, если оно из
 * 1–16 строчных латинских букв и цифр, иначе по [mime], иначе "bin".
 */
fun spoolFile(spool: File, name: String, mime: String? = null): Pair<File, String> {
    spool.mkdirs()
    val safe = FileNames.forAttachment(name, mime)
    val ext = MediaRefs.ext(safe)
        .takeIf { it.length in 1..16 && it.all { c -> c in 'a'..'z' || c in '0'..'9' } }
        ?: FileNames.extFor(mime)
        ?: "bin"
    // createTempFile makes the name unique, so two attachments with the same name do not overwrite
    // each other. The safe name is returned separately.
    return File.createTempFile("share-", ".$ext", spool) to safe
}

/**
 * Without a provider, reads give null.
 */
val LocalChatRegistry: ProvidableCompositionLocal<ChatRegistry?> = staticCompositionLocalOf<ChatRegistry?> { null }

/**
 * One chat's composer and actions: the draft with its attachments and reply, sending (now,
 * queued or scheduled; a new chat is started on the launch settings first), the local sends
 * still on their way, dictation, reading replies aloud, talk mode and the chat's notices.
 * [sessionId] is null for a new chat until its session exists.
 */
class ChatController(
    internal val env: ChatEnv,
    internal val prefs: AppPrefs,
    val client: HappierClient,
    sessionId: String?,
    internal val scope: CoroutineScope,
    internal val outbox: OutboxSender? = null,
    internal val talks: LiveTalks? = null,
) {
    /** An `@` or `/` completion for the draft: [value] replaces the word being typed. */
    data class Suggestion(val label: String, val detail: String?, val value: String)

    /** A message handed over for later delivery, offered for undo. */
    data class ScheduledSend(val sessionId: String, val localId: String, val at: Long, val text: String)

    /** Names shown in the composer. */
    inner class Settings {
        /** Who a quoted reply is from, as the reply strip shows it. */
        fun replyQuoteSenderName(r: ReplyRef): String = if (r.mine) "Вы" else r.author.ifBlank { agentName ?: "Агент" }
    }

    private val _sessionId = MutableStateFlow(sessionId)
    val sessionId: StateFlow<String?> = _sessionId

    /** The chat's session as the client knows it now. */
    val session: SessionInfo? get() = _sessionId.value?.let { client.sessions.value[it] }

    val accountSettings: StateFlow<JsonObject?> get() = client.accountSettings

    /** The name the chat's agent answers under. */
    val agentName: String?
        get() = session?.let { s ->
            if (Assistants.isAssistant(s)) Assistants.nameOf(client.accountSettings.value, s) else s.agent?.title
        } ?: _launch.value.agent.title

    /** Who replies in the chat, for quotes of their messages. */
    val peerName: String? get() = agentName

    val settings = Settings()

    private fun draftKey(): String = _sessionId.value ?: "new"

    private val _text = MutableStateFlow(TextFieldValue(prefs.draft(draftKey())))
    val text: StateFlow<TextFieldValue> = _text

    fun setText(v: TextFieldValue) {
        _text.value = v
        prefs.setDraft(draftKey(), v.text)
        suggest(v)
    }

    private val _attachments = MutableStateFlow<List<AttachmentDraft>>(emptyList())
    val attachments: StateFlow<List<AttachmentDraft>> = _attachments

    fun setAttachments(list: List<AttachmentDraft>) {
        val kept = list.map { it.id }.toSet()
        _attachments.value.filter { it.id !in kept }.forEach { it.file.delete() }
        _attachments.value = list
    }

    fun removeAttachment(id: String) = setAttachments(_attachments.value.filterNot { it.id == id })

    /** Copies [sources] into the spool and adds them to the draft; [asFile] sends pictures as files. */
    fun addSources(sources: List<AttachmentSource>, asFile: Boolean = false) {
        scope.launch {
            for (source in sources) {
                try {
                    val draft = withContext(Dispatchers.IO) { source.copyInto(env.spoolDir) }
                    _attachments.value = _attachments.value + draft.copy(asFile = asFile)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emit(ErrorText.of(e, "Не удалось добавить файл"))
                } finally {
                    source.release()
                }
            }
        }
    }

    private val _replyTo = MutableStateFlow<ReplyRef?>(null)
    val replyTo: StateFlow<ReplyRef?> = _replyTo

    fun replyTo(ref: ReplyRef) {
        _replyTo.value = ref
        _focus.tryEmit(Unit)
    }

    fun clearReply() {
        _replyTo.value = null
    }

    fun cancelReply() = clearReply()

    private val _focus = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Each value asks the composer field to take focus. */
    val focusField: Flow<Unit> = _focus

    /** The field took the focus it was asked to take. */
    fun focusTaken() = Unit

    /** Asks the composer field to take focus. */
    fun focusInput() {
        _focus.tryEmit(Unit)
    }

    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Short notes for the user (snackbar). */
    val notices: SharedFlow<String> = _notices

    fun emit(message: String) {
        if (message.isNotBlank()) _notices.tryEmit(message)
    }

    private val _scheduledSends = MutableSharedFlow<ScheduledSend>(extraBufferCapacity = 4)
    /** Messages just handed over for later delivery. */
    val scheduledSends: SharedFlow<ScheduledSend> = _scheduledSends

    private val _newWords = MutableSharedFlow<List<String>>(extraBufferCapacity = 1)
    /** Words typed over dictated text, offered for the recognition vocabulary. */
    val newWords: SharedFlow<List<String>> = _newWords

    fun addToVocabulary(words: List<String>) = prefs.addSttTerms(words)

    /** A message of the transcript to scroll to, by seq; the screen clears it once done. */
    val jumpTo = MutableStateFlow<Long?>(null)

    private val _starting = MutableStateFlow<String?>(null)
    /** What a send waits for (starting the chat, uploading), or null. */
    val starting: StateFlow<String?> = _starting

    private val _explicit = MutableStateFlow<Delivery?>(null)
    /** The delivery picked for the next send while the agent is busy; null follows the settings. */
    val explicitDelivery: StateFlow<Delivery?> = _explicit

    fun setExplicitDelivery(d: Delivery?) {
        _explicit.value = d
    }

    fun effectiveDelivery(): Delivery = _explicit.value ?: prefs.busyDelivery

    internal val _suggestions = MutableStateFlow<List<Suggestion>>(emptyList())
    val suggestions: StateFlow<List<Suggestion>> = _suggestions
    private var suggesting: Job? = null

    /** Offers project files for the `@word` before the cursor. */
    private fun suggest(v: TextFieldValue) {
        suggesting?.cancel()
        val before = v.text.take(v.selection.min.coerceIn(0, v.text.length))
        val word = before.takeLastWhile { !it.isWhitespace() }
        val s = session
        val machineId = s?.machineId
        val root = s?.path
        if (!word.startsWith("@") || machineId == null || root == null) {
            _suggestions.value = emptyList()
            return
        }
        val q = word.drop(1).lowercase()
        suggesting = scope.launch {
            delay(150)
            val files = runCatching { client.projectFiles(machineId, root) }.getOrElse { return@launch }
            _suggestions.value = files.asSequence()
                .filter { q.isEmpty() || it.lowercase().contains(q) }
                .sortedWith(compareBy<String>({ !it.substringAfterLast('/').lowercase().startsWith(q) }, { it.length }))
                .take(8)
                .map { rel ->
                    Suggestion(rel.substringAfterLast('/'), rel.substringBeforeLast('/', "").takeIf { it.isNotBlank() }, "@$rel ")
                }
                .toList()
        }
    }

    /** Replaces the word before the cursor with [s]. */
    fun applySuggestion(s: Suggestion) {
        val v = _text.value
        val at = v.selection.min.coerceIn(0, v.text.length)
        val start = v.text.lastIndexOfAny(charArrayOf(' ', '\n', '\t'), (at - 1).coerceAtLeast(0)).let { if (it < 0 || at == 0) 0 else it + 1 }
        val text = v.text.substring(0, start) + s.value + v.text.substring(at)
        setText(TextFieldValue(text, TextRange(start + s.value.length)))
        _suggestions.value = emptyList()
    }

    fun pickSlashSuggestion(s: Suggestion) = applySuggestion(s)

    fun pickMention(s: Suggestion) = applySuggestion(s)

    private val _launch = MutableStateFlow(
        LaunchConfig(
            agent = AgentKind.of(prefs.lastAgent) ?: AgentKind.Claude,
            machineId = prefs.lastMachineId,
            directory = null,
            modelId = prefs.lastModel(prefs.lastAgent),
            effort = prefs.lastEffort(prefs.lastAgent),
            permissionMode = prefs.lastPermission(prefs.lastAgent),
            subagents = prefs.launchHelpers,
            writeAsMe = prefs.launchWriteAsMe,
        ),
    )
    /** Where and how a new chat starts. */
    val launch: StateFlow<LaunchConfig> = _launch

    fun setLaunch(change: (LaunchConfig) -> LaunchConfig) {
        _launch.value = change(_launch.value)
    }

    fun setLaunchProvider(p: ProviderSelection?) = setLaunch { it.copy(provider = p) }

    /** Sending needs words or a file, and no send that is still starting. */
    fun canSend(): Boolean = (_text.value.text.isNotBlank() || _attachments.value.isNotEmpty()) && _starting.value == null

    /** Scheduling needs a chat that exists. */
    fun canSchedule(): Boolean = _sessionId.value != null

    private val _local = MutableStateFlow<List<OutgoingMessage>>(emptyList())
    private val uploads = HashMap<String, Job>()

    @OptIn(ExperimentalCoroutinesApi::class)
    private val queued: Flow<List<OutboxItem>> = _sessionId.flatMapLatest { sid -> flow { collectOutboxItems(this, sid) } }

    /** Sends of this chat that have not reached the transcript yet, oldest first. */
    val outgoing: StateFlow<List<OutgoingMessage>> =
        combine(_local, queued) { local, items -> local.mergeOutgoing(items) }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Sends the draft; [sendAt] schedules it; [enqueue] queues it behind the running turn. */
    fun send(sendAt: Long? = null, enqueue: Boolean = false) {
        if (!canSend()) return
        val text = _text.value.text.trim()
        val files = _attachments.value
        val delivery = when {
            sendAt != null -> Delivery.Queue
            enqueue -> Delivery.Queue
            session?.isWorking == true -> effectiveDelivery()
            else -> Delivery.Send
        }
        val message = OutgoingMessage(
            localId = UUID.randomUUID().toString(),
            text = text,
            attachments = files,
            createdAt = System.currentTimeMillis(),
            state = if (files.isEmpty()) "sending" else "uploading",
            delivery = delivery,
            deliverAt = sendAt,
            replyTo = _replyTo.value,
        )
        val dictated = heardText
        _text.value = TextFieldValue()
        prefs.setDraft(draftKey(), "")
        _attachments.value = emptyList()
        _replyTo.value = null
        _explicit.value = null
        _suggestions.value = emptyList()
        offerWords(dictated, text)
        scope.launch { deliver(message) }
    }

    /** Sends [button]'s action: a reminder is scheduled, Speak reads the reply. */
    fun pressButton(button: MessageButton) {
        if (button is MessageButton.Reminder) putReminder(this, button)
    }

    fun send(button: MessageButton) = pressButton(button)

    /** Schedules the draft for [at]. */
    fun scheduleSend(at: Long, @Suppress("UNUSED_PARAMETER") schedule: String? = null) = send(sendAt = at)

    /** Schedules [text] under [localId] for [at] in this chat. */
    internal fun scheduleText(localId: String, text: String, at: Long) {
        val message = OutgoingMessage(localId, text, emptyList(), System.currentTimeMillis(), "sending", null, Delivery.Queue, deliverAt = at)
        scope.launch { deliver(message) }
    }

    /** Starts the chat if needed, uploads the files and hands the message over. */
    private suspend fun deliver(message: OutgoingMessage) {
        _local.value = _local.value + message
        val job = scope.launch {
            try {
                val started = _sessionId.value
                val sid = started ?: startSession()
                // A stopped chat is started again first: always for files, for words once its computer is on line.
                if (started != null && (message.attachments.isNotEmpty() || session?.machineId?.let { client.machines.value[it]?.active } == true)) {
                    PrepareSessionGuard(client)(sid) { _starting.value = it }
                }
                val uploaded = message.attachments.map { a ->
                    AgentUploadTask(client)(sid, message.localId, a.name, a.mimeType ?: "application/octet-stream", a.file) { }
                }
                val item = message.toOutboxItem(sid, uploaded)
                val box = outbox
                if (box != null) {
                    box.enqueue(item)
                } else {
                    client.enqueue(sid, item.text, item.delivery, item.displayText, item.extraMeta, item.localId)
                }
                message.attachments.forEach { it.file.delete() }
                _local.value = _local.value.filterNot { it.localId == message.localId }
                message.deliverAt?.let { _scheduledSends.tryEmit(ScheduledSend(sid, message.localId, it, message.text)) }
            } catch (e: CancellationException) {
                _local.value = _local.value.filterNot { it.localId == message.localId }
                throw e
            } catch (e: Exception) {
                val why = ErrorText.of(e, "Не отправлено")
                _local.value = _local.value.map { if (it.localId == message.localId) it.copy(state = "failed", error = why) else it }
            } finally {
                _starting.value = null
                uploads.remove(message.localId)
            }
        }
        uploads[message.localId] = job
    }

    /** Creates the session of a new chat on the launch settings and adopts its id. */
    private suspend fun startSession(): String {
        _starting.value = "Запускаем чат…"
        val l = _launch.value
        val machineId = l.machineId ?: error("Выберите компьютер для нового чата")
        val cwd = l.directory ?: client.machines.value[machineId]?.homeDir ?: error("Выберите папку для нового чата")
        val bindings = launchAccountBindings(client.accounts.state.value, l)
        val sid = client.spawnSession(
            HappierClient.SpawnRequest(machineId, cwd, l.agent.id, l.modelId, l.effort, l.permissionMode, bindings),
        ) { step -> _starting.value = step }
        l.provider?.let { p -> client.updateMetadata(sid) { JsonObject(it + (ProviderSelection.METADATA_KEY to p.toJson())) } }
        prefs.lastAgent = l.agent.id
        prefs.lastMachineId = machineId
        _sessionId.value = sid
        prefs.setDraft("new", "")
        return sid
    }

    /** Starts a session for an incoming share on the launch settings; returns its id. */
    suspend fun createShareSession(): String = _sessionId.value ?: startSession()

    /** Forwards [ref] (or only [comment] when null) into [target] from this controller. */
    suspend fun forward(
        target: String,
        ref: ForwardRef?,
        comment: String,
        options: ForwardOptions,
        localId: String? = null,
        queuedFiles: List<String> = emptyList(),
    ): ForwardOutcome {
        val shown = ref?.let { if (options.hideCaptions) it.withoutCaptions() else it }
        val body = listOfNotNull(
            comment.takeIf { it.isNotBlank() },
            shown?.let { if (options.hideSender) it.items.joinToString("\n\n") { m -> Forwards.withFiles(m) } else Forwards.header(it) + "\n" + it.items.joinToString("\n\n") { m -> Forwards.withFiles(m) } },
        ).joinToString("\n\n")
        if (body.isBlank()) return ForwardOutcome(false, "Нечего пересылать")
        val id = localId ?: UUID.randomUUID().toString()
        val meta = if (shown != null && !options.hideSender) mapOf(Forwards.META to Forwards.meta(shown)) else emptyMap()
        val item = OutboxItem(id, target, body, comment.takeIf { shown != null }, meta, Delivery.Queue, System.currentTimeMillis(), ownedFiles = queuedFiles)
        return try {
            val box = outbox
            if (box != null) box.enqueue(item) else client.enqueue(target, body, Delivery.Queue, item.displayText, meta, id)
            ForwardOutcome(true, "Переслано")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ForwardOutcome(false, ErrorText.of(e, "Не удалось переслать"))
        }
    }

    /** Runs [block] on this chat's session, then shows [label] (or the error). */
    fun act(label: String, block: suspend (HappierClient, String) -> Unit) {
        val sid = _sessionId.value ?: return
        scope.launch {
            try {
                block(client, sid)
                emit(label)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit(ErrorText.of(e))
            }
        }
    }

    fun stopAgent() = act("") { c, id -> c.stopAgent(id) }

    fun pause(id: String) = act("Поставлено на паузу") { c, sid -> c.setPendingAction(sid, id, "pause") }

    /** Lets the agent go on with [req]; [inChat] also stops asking for edits in this chat. */
    fun allowPermission(req: PermissionRequest, inChat: Boolean, done: () -> Unit = {}) = answer(done) { c, sid ->
        c.respondPermission(sid, req.id, true)
        if (inChat) c.setPermissionMode(sid, "safe-yolo")
    }

    /** Refuses [req]; [why] goes to the agent as the next message. */
    fun denyPermission(req: PermissionRequest, why: String?, done: () -> Unit = {}) = answer(done) { c, sid ->
        c.respondPermission(sid, req.id, false)
        if (!why.isNullOrBlank()) c.enqueue(sid, why, Delivery.Steer)
    }

    /** Answers the agent's question [req]: a plan is approved, other questions get the picked answers. */
    fun answerQuestion(req: PermissionRequest, answers: Map<String, List<String>>) = answer({}) { c, sid ->
        val plan = req.tool == "ExitPlanMode" || req.tool == "exit_plan_mode"
        c.respondPermission(sid, req.id, plan)
        if (!plan) {
            val text = answers.entries.joinToString("\n") { (q, a) -> "$q — ${a.joinToString(", ")}" }
            if (text.isNotBlank()) c.enqueue(sid, text, Delivery.Steer)
        }
    }

    private fun answer(done: () -> Unit, block: suspend (HappierClient, String) -> Unit) {
        val sid = _sessionId.value ?: return done()
        scope.launch {
            try {
                block(client, sid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit(ErrorText.of(e, "Ответ не отправлен"))
            } finally {
                done()
            }
        }
    }

    /** Sends a failed local message again. */
    fun retry(localId: String) {
        val failed = _local.value.firstOrNull { it.localId == localId && it.state == "failed" }
        if (failed != null) {
            _local.value = _local.value.filterNot { it.localId == localId }
            scope.launch { deliver(failed.copy(state = if (failed.attachments.isEmpty()) "sending" else "uploading", error = null)) }
        } else {
            outbox?.retryNow(localId)
        }
    }

    /** Sends a blocked pending message again. */
    fun retry(p: PendingItem) = act("Отправлено снова") { c, sid -> c.retryBlockedPending(sid, p) }

    fun cancelPending(p: PendingItem) = act("Отменено") { c, sid -> c.deletePending(sid, p.localId) }

    fun dismissFailure(p: PendingItem) = act("Скрыто") { c, sid -> c.dismissPendingDelivery(sid, p) }

    /** Takes an unsent message back into the draft and drops it. */
    fun cancelLocal(localId: String) {
        val m = _local.value.firstOrNull { it.localId == localId } ?: outbox?.find(localId)?.toOutgoingMessage()
        dismissLocal(localId)
        if (m != null && _text.value.text.isBlank()) setText(TextFieldValue(m.text, TextRange(m.text.length)))
    }

    fun cancel(localId: String) = cancelLocal(localId)

    /** Drops an unsent message. */
    fun dismissLocal(localId: String) {
        uploads.remove(localId)?.cancel()
        _local.value.firstOrNull { it.localId == localId }?.attachments?.forEach { it.file.delete() }
        _local.value = _local.value.filterNot { it.localId == localId }
        outbox?.withdraw(localId)
    }

    /** Stops the upload of a message's files; the message goes back into the draft. */
    fun cancelLocalUpload(localId: String) {
        val m = _local.value.firstOrNull { it.localId == localId } ?: return
        uploads.remove(localId)?.cancel()
        _local.value = _local.value.filterNot { it.localId == localId }
        if (_text.value.text.isBlank()) setText(TextFieldValue(m.text, TextRange(m.text.length)))
        _attachments.value = _attachments.value + m.attachments
    }

    fun stopUpload(localId: String) = cancelLocalUpload(localId)

    /** Puts a sent message's text into the draft to edit and send again. */
    fun editMessage(item: ChatItem.User) = editAgain(item.text)

    fun editAgain(text: String) {
        setText(TextFieldValue(text, TextRange(text.length)))
        _focus.tryEmit(Unit)
    }

    fun resend(text: String) {
        if (text.isBlank()) return
        setText(TextFieldValue(text, TextRange(text.length)))
        send()
    }

    /** Moves a queued message back into the draft. */
    fun restoreToComposer(localId: String) {
        val m = outbox?.find(localId)?.toOutgoingMessage() ?: _local.value.firstOrNull { it.localId == localId } ?: return
        dismissLocal(localId)
        editAgain(m.text)
    }

    fun sendScheduledNow(item: ScheduledItem) = act("Отправлено") { c, sid -> c.sendScheduledNow(sid, item.localId) }

    fun undoScheduled(s: ScheduledSend) {
        scope.launch {
            runCatching { client.cancelScheduled(s.sessionId, s.localId) }
                .onSuccess { if (_text.value.text.isBlank()) setText(TextFieldValue(s.text, TextRange(s.text.length))) }
                .onFailure { emit(ErrorText.of(it, "Не удалось отменить")) }
        }
    }

    /**
     * Branches the chat at [seq] and opens the branch: from a user message [item] the branch
     * starts just before it with the message as the draft.
     */
    fun forgetSeq(onOpenSession: (String) -> Unit, seq: Long, prefs: AppPrefs?, item: ChatItem?) {
        act("") { c, id ->
            if (item is ChatItem.User && prefs != null) {
                val child = c.forkSession(id, (seq - 1).coerceAtLeast(0))
                prefs.setDraft(child, item.text)
                onOpenSession(child)
            } else {
                onOpenSession(c.forkSession(id, seq))
            }
        }
    }

    /** Opens the first local file of an unsent message. */
    fun openAttachment(item: ChatItem.User) {
        val path = item.attachments.firstNotNullOfOrNull { it.localPath } ?: return
        runCatching { java.awt.Desktop.getDesktop().open(java.io.File(path)) }
            .onFailure { emit(ErrorText.of(it, "Не удалось открыть файл")) }
    }

    fun copyText(text: String) {
        runCatching { DesktopClipboard.copy(text) }
            .onSuccess { emit("Скопировано") }
            .onFailure { emit(ErrorText.of(it, "Не удалось скопировать")) }
    }

    fun openLink(link: String) {
        runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(link)) }
            .onFailure { emit(ErrorText.of(it, "Не удалось открыть ссылку")) }
    }

    private val _openRun = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /** Sub-agent runs asked to be shown. */
    val openRuns: SharedFlow<String> = _openRun

    fun openRunCard(runId: String) {
        _openRun.tryEmit(runId)
    }

    fun openRun(runId: String) = openRunCard(runId)

    // ── dictation ──────────────────────────────────────────────────────────

    /** The words the last dictation put into the draft. */
    private var heardText: String = ""

    private val draft = object : DictationDraft {
        override val value: TextFieldValue get() = _text.value
        override fun put(v: TextFieldValue) = setText(v)
        override val key: String get() = draftKey()
        override fun heard(text: String) {
            heardText = text
        }
        override fun send() = this@ChatController.send()
        override fun say(message: String) = emit(message)
        override val sendsFiles: Boolean get() = true
        override fun sendFiles(files: List<java.io.File>) {
            scope.launch {
                _attachments.value = _attachments.value + copyRecordings(files)
                send()
            }
        }
    }

    /** Speech recognition and voice computers, shared by dictation and reading aloud. */
    private val nodes = SpeechNodeFinder(client)

    val dictator = Dictator(env.newRecorder(), prefs, client, scope, draft, nodes) { session?.machineId }

    val dictation: StateFlow<Dictation> get() = dictator.state

    /** Levels of the take being recorded. */
    val micAmps: StateFlow<List<Float>> get() = dictator.levels

    fun canRecord(): Boolean = dictation.value !is Dictation.Transcribing

    fun onMicPressed(onMic: () -> Unit) = dictator.onMicPressed(onMic)

    fun startDictation() {
        talks?.takeMicrophone()
        dictator.startDictation()
    }

    fun endDictation() = dictator.finishDictation(send = false)

    /** Ends the take; with [send] the draft goes out once the words are in. */
    fun finishDictation(send: Boolean) = dictator.finishDictation(send)

    /** The preview's stand-ins for the speech link, the route and the recogniser (see [Dictator]). */
    var sttLinkUp: (() -> Boolean)?
        get() = dictator.linkUp
        set(v) { dictator.linkUp = v }
    var sttRouteOverride: ((Boolean) -> SttRoute?)?
        get() = dictator.routeOverride
        set(v) { dictator.routeOverride = v }
    var sttRecogniserOverride: (suspend (java.io.File, SttRoute) -> String)?
        get() = dictator.recogniserOverride
        set(v) { dictator.recogniserOverride = v }

    /** The recognition model picked in the microphone menu; null keeps the default. */
    var listSttModel: String?
        get() = prefs.sttModel.ifBlank { null }
        set(v) { prefs.sttModel = v.orEmpty() }

    fun sttModel(): String? = listSttModel

    fun setSttModel(id: String) { listSttModel = id }

    /** Whether the speech settings name a recognition server that hears on its own. */
    fun hasSttServer(): Boolean = SttRoutes.server(prefs.resolveStt(null)) != null

    /** The models the recognition server offers, in picker order; empty when it can't be asked. */
    suspend fun loadSttModels(): List<String> {
        val stt = prefs.resolveStt(client.happierSttConfig())
        return runCatching { SttModels.ordered(SttClient.models(stt.baseUrl, stt.apiKey).map { it.first }) }.getOrDefault(emptyList())
    }

    fun cancelDictation() = dictator.cancelDictation()

    fun cancelRecording() = dictator.cancelDictation()

    fun runSttAction(action: SttAction) = dictator.runSttAction(action)

    fun dismissDictationError() = dictator.dismissDictationError()

    fun previewDictation(d: Dictation) = dictator.previewDictation(d)

    /** Offers the words typed over dictated text for the vocabulary. */
    private fun offerWords(dictated: String, sent: String) {
        heardText = ""
        if (dictated.isBlank()) return
        val heard = dictated.split(Regex("\\s+")).map { it.trim(',', '.', '!', '?', ':', ';').lowercase() }.toSet()
        val known = SttHints.terms(prefs.sttVocabulary).map { it.lowercase() }.toSet()
        val fresh = sent.split(Regex("\\s+"))
            .map { it.trim(',', '.', '!', '?', ':', ';', '«', '»', '"') }
            .filter { it.length >= 3 && it.lowercase() !in heard && it.lowercase() !in known && it.any(Char::isUpperCase) }
            .distinct()
        if (fresh.isNotEmpty() && fresh.size <= 3) _newWords.tryEmit(fresh)
    }

    // ── reading aloud ──────────────────────────────────────────────────────

    val speaker: Speaker? get() = env.speaker
    val speakerState: StateFlow<Speaker.State>? get() = env.speaker?.state
    val speakerMetrics: StateFlow<Pair<String, MachineTts.Metrics>?>? get() = env.speaker?.metrics

    /** The computer that reads or hears speech for this chat. */
    suspend fun speechNode(kind: SpeechNodes.Kind): SpeechNodes.Pick = nodes.pick(kind, session?.machineId)

    /** Shows why the voice computer did not read. */
    internal suspend fun showVoice(machineId: String, status: MachineTts.Status) {
        emit(MachineTts.message(status, client.machines.value[machineId]?.host ?: machineId))
    }

    /** Reads [item] aloud. */
    fun speak(item: ChatItem.AgentText): Job {
        val sid = _sessionId.value
        return scope.launch {
            val s = speaker ?: return@launch
            speakGuardedBody({ true }, sid, item, s, null)
        }
    }

    fun stopSpeaking() {
        speaker?.stop()
    }

    /** The surfaces that read new replies aloud by themselves. */
    class AutoSpeech {
        private val surfaces = LinkedHashSet<Any>()
        internal val heard = HashMap<Any, String?>()
        fun join(surface: Any) {
            surfaces += surface
        }
        fun leave(surface: Any) {
            surfaces -= surface
            heard -= surface
        }
        val active: Boolean get() = surfaces.isNotEmpty()
    }

    val autoSpeech = AutoSpeech()

    /**
     * Reads the newest finished reply of [items] on [surface] when auto-speaking is on, the chat is
     * on screen and speech is ready; replies present when the surface joined are not read.
     */
    fun autoSpeak(
        surface: Any?,
        items: List<ChatItem>,
        seq: Long?,
        autoSpeak: Boolean,
        onScreen: Boolean,
        speechReady: Boolean,
        isSpeechReadyNow: () -> Boolean,
        isSpeechVisible: () -> Boolean,
    ) {
        if (surface == null) return
        autoSpeech.join(surface)
        val last = items.lastOrNull { it is ChatItem.AgentText && !it.streaming && it.text.isNotBlank() } as? ChatItem.AgentText
        val key = last?.key
        val known = autoSpeech.heard.containsKey(surface)
        val before = autoSpeech.heard[surface]
        autoSpeech.heard[surface] = key
        if (!known || last == null || key == before || !autoSpeak || !onScreen || !speechReady) return
        val s = speaker ?: return
        val sid = _sessionId.value
        scope.launch { speakGuardedBody({ isSpeechReadyNow() && isSpeechVisible() }, sid, last, s, surface) }
    }

    fun releaseAutoSpeech(surface: Any) {
        speaker?.stopAutomatic(surface)
    }

    fun stopAutoSpeaking() {
        speaker?.stop()
    }

    /** Reads a line that is not a chat reply (a game's) with the chat's voice; [onLine] gets notes. */
    fun speakAside(key: String, text: String, owner: Any, onLine: (String) -> Unit): Job = scope.launch {
        val s = speaker ?: return@launch
        val machineId = speechNode(SpeechNodes.Kind.Voice).machineId ?: return@launch onLine("Нет компьютера для голоса")
        s.speak(client, machineId, key, text, onUnavailable = { onLine(MachineTts.message(it, machineId)) }, onError = onLine, sessionId = _sessionId.value, automaticOwner = owner)
    }

    fun stopAside(owner: Any) {
        speaker?.stopAutomatic(owner)
    }

    // ── the chat's voice ───────────────────────────────────────────────────

    /** Where the chat's replies are read: the computer, its voice status and why it was picked. */
    data class VoiceStatus(val machine: String?, val status: MachineTts.Status?, val note: String?)

    /** Changes of the computers or of the chosen voice computer. */
    val voiceRouteChanges: Flow<Unit> =
        combine(client.machines, client.accountSettings) { machines, _ -> machines.values.map { Triple(it.id, it.active, it.host) }.sortedBy { it.first } }
            .map { nodes -> nodes to runCatching { client.speechNode(SpeechNodes.Kind.Voice) }.getOrNull() }
            .distinctUntilChanged()
            .drop(1)
            .map { }

    suspend fun voiceStatus(): VoiceStatus {
        val pick = speechNode(SpeechNodes.Kind.Voice)
        val machine = pick.machineId ?: return VoiceStatus(null, null, pick.note ?: "Нет компьютера, который читает ответы")
        return VoiceStatus(machine, nodes.ttsStatus(machine, fresh = true), pick.note)
    }

    private suspend fun voiceMachine(): String =
        speechNode(SpeechNodes.Kind.Voice).machineId ?: error("Нет компьютера, который читает ответы")

    /** Asks the voice computer again, switching its voice on when it is off. */
    suspend fun voiceCheck(): MachineTts.Status {
        val machine = voiceMachine()
        val now = nodes.ttsStatus(machine, fresh = true)
        return if (now.state == MachineTts.State.Off) MachineTts.enable(client, machine) else now
    }

    suspend fun voiceCards(): MachineTts.Cards? = MachineTts.cards(client, voiceMachine())

    suspend fun setVoiceCard(card: String): MachineTts.Status = MachineTts.setCard(client, voiceMachine(), card)

    suspend fun setVoiceCard(card: MachineTts.Card): MachineTts.Status = setVoiceCard(card.description)

    suspend fun setVoiceModel(model: String): Result<MachineTts.Status> = runCatching { MachineTts.setModel(client, voiceMachine(), model) }

    suspend fun selectVoiceModel(model: String): Result<MachineTts.Status> = setVoiceModel(model)

    suspend fun setVoiceModelParams(model: String, values: JsonObject?, reset: Boolean = false): Result<MachineTts.Status> =
        runCatching { MachineTts.setModelParams(client, voiceMachine(), model, values, reset) }

    suspend fun removeVoiceModel(model: String): Result<MachineTts.Status> = runCatching { MachineTts.removeModel(client, voiceMachine(), model) }

    /** Makes a voice of [title] from a recording on the voice computer. */
    suspend fun addVoice(title: String, audio: ByteArray): MachineTts.Voice = MachineTts.addVoice(client, voiceMachine(), title, audio)

    suspend fun removeVoice(voiceId: String) {
        MachineTts.removeVoice(client, voiceMachine(), voiceId)
        _sessionId.value?.let { if (prefs.ttsVoice(it) == voiceId) prefs.setTtsVoice(it, null) }
    }

    suspend fun deleteVoice(voiceId: String): Result<Unit> = runCatching { removeVoice(voiceId) }

    /** The voice this chat's replies are read with; null is the computer's default. */
    fun ttsVoice(): String? = _sessionId.value?.let { prefs.ttsVoice(it) }

    fun setTtsVoice(voiceId: String?) {
        _sessionId.value?.let { prefs.setTtsVoice(it, voiceId?.takeIf { v -> v != "default" }) }
    }

    fun ttsSeed(): Int? = _sessionId.value?.let { prefs.ttsSeed(it) }

    fun setTtsSeed(seed: Int?) {
        _sessionId.value?.let { prefs.setTtsSeed(it, seed) }
    }

    /** Reads [phrase] in the voice [voiceId] to try it. */
    fun previewVoice(voiceId: String, phrase: String = "Привет! Так звучит этот голос.") = speakPreview(voiceId, phrase)

    fun speakPreview(voiceId: String, phrase: String) {
        val s = speaker ?: return
        scope.launch {
            val machine = runCatching { voiceMachine() }.getOrElse { return@launch emit(ErrorText.of(it)) }
            s.speak(
                client, machine, "preview-$voiceId", phrase, voiceId.takeIf { it != "default" },
                seed = ttsSeed(), onUnavailable = { st -> scope.launch { showPreviewVoice(machine, st) } },
                onError = { emit(it) }, sessionId = _sessionId.value,
            )
        }
    }

    // ── talk mode ──────────────────────────────────────────────────────────

    private var talk: LiveTalks.Live? = null

    /** Talk mode needs an existing chat, the talk audio and the talk registry. */
    val canTalk: Boolean get() = _sessionId.value != null && env.talkAudio != null && talks != null

    /** Starts a live voice conversation with the chat's agent. */
    fun startTalk(host: Any? = null) {
        val sid = _sessionId.value ?: return
        val registry = talks ?: return
        val audio = env.talkAudio?.invoke() ?: return
        endTalk()
        dictator.cancelDictation()
        stopSpeaking()
        val t = Talk(
            client,
            node = { speechNode(SpeechNodes.Kind.Voice).machineId?.let { it to (client.machines.value[it]?.host ?: it) } },
            none = { "Выберите компьютер для голоса" },
            sessionId = sid,
            audio = audio,
            scope = scope,
            voiceId = prefs.ttsVoice(sid),
            seed = prefs.ttsSeed(sid),
            stress = prefs.ttsStress(sid),
            fillers = prefs.talkFillers(),
            bargeIn = prefs.talkBargeIn(),
            micMode = prefs.talkMic(),
            terms = SttHints.prompt(client, prefs),
            echoCanceller = prefs.talkEchoCanceller(),
            endSilenceMs = prefs.talkEndSilenceMs(),
            continueMs = prefs.talkContinueMs(),
            onlyMe = prefs.talkOnlyMe(),
            // The computer asks for the screen in the talk: where the talk is, and a shot of it.
            screen = { talk?.let(registry::place) },
            shot = { talk?.let { registry.shotForNode(it) } ?: TalkShot.Failed("разговор уже закончился") },
        )
        val live = LiveTalks.Live(this, t, sid, host, System.currentTimeMillis())
        talk = live
        registry.started(live)
        t.start()
    }

    fun endTalk() {
        val live = talk ?: return
        talk = null
        live.talk.close()
        talks?.ended(this)
    }

    /** Sets how hard the chat's agent thinks; [done] runs once the change went through or failed. */
    fun setEffort(effort: String?, done: () -> Unit) {
        val s = session ?: return done()
        scope.launch {
            try {
                client.setEffort(s, effort)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit(ErrorText.of(e, "Не удалось изменить глубину размышлений"))
            } finally {
                done()
            }
        }
    }

    // ── upkeep of the chat's agent ─────────────────────────────────────────

    /** The ZenmeRex build each computer runs, by machine id. */
    val nodeBuilds: StateFlow<Map<String, String>> =
        client.machines.map { all -> all.mapNotNull { (id, m) -> m.daemonBuild?.let { id to it } }.toMap() }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    private val _agentCli = MutableStateFlow<Map<String, AgentTools.Found>>(emptyMap())
    /** What each computer found of each agent program, keyed "machineId|agentId". */
    val agentCli: StateFlow<Map<String, AgentTools.Found>> = _agentCli

    private val _agentCliUpdating = MutableStateFlow(false)
    val agentCliUpdating: StateFlow<Boolean> = _agentCliUpdating

    private val _restartSuggested = MutableStateFlow<String?>(null)
    /** The session id whose agent was updated and wants a restart. */
    val restartSuggested: StateFlow<String?> = _restartSuggested

    private val _machineModels = MutableStateFlow<Map<String, List<ModelInfo>>>(emptyMap())
    /** The models each agent offers on its computer, keyed "machineId|agentId". */
    val machineModels: StateFlow<Map<String, List<ModelInfo>>> = _machineModels

    /** Asks the computer which models [agent] offers in [cwd]. */
    suspend fun refreshModels(agent: AgentKind, machineId: String?, cwd: String?) {
        if (machineId == null) return
        runCatching { client.probeModels(machineId, agent, cwd) }
            .onSuccess { models -> _machineModels.value = _machineModels.value + ("$machineId|${agent.id}" to models) }
    }

    /** Asks the computer what it has of [agent]'s program. */
    suspend fun refreshMachineFacts(agent: AgentKind, machineId: String?) {
        if (machineId == null) return
        runCatching { AgentTools.detect(client, machineId, ids = listOf(agent.id))[agent.id] }
            .onSuccess { f -> if (f != null) _agentCli.value = _agentCli.value + ("$machineId|${agent.id}" to f) }
    }

    /** The session's models: the computer's list merged with the published one. */
    fun sessionModels(session: SessionInfo): List<ModelInfo> {
        val machine = session.machineId?.let { m -> session.agent?.let { _machineModels.value["$m|${it.id}"] } }.orEmpty()
        return mergeModels(machine, session.models)
    }

    /** The offer to update [agent]'s program, or null when none is due. */
    fun agentCliUpdate(agent: AgentKind, cli: AgentTools.Found?, title: String, settings: JsonObject?): String? {
        if (cli == null || !cli.available || !(cli.updateAvailable || cli.belowMinimum)) return null
        if (AgentTools.ownCopyChosen(settings, agent.id)) return null
        return "Обновить $title" + (cli.latest?.let { " до $it" } ?: "")
    }

    fun updateAgentCli(agent: AgentKind, machineId: String) {
        if (_agentCliUpdating.value) return
        val tool = AgentTools.all.firstOrNull { it.id == agent.id } ?: return
        _agentCliUpdating.value = true
        scope.launch {
            try {
                val done = client.agentInstalls.run(machineId, tool, AgentInstall.Intent.Update, _agentCli.value["$machineId|${agent.id}"])
                if (done.ok) _restartSuggested.value = _sessionId.value else emit(done.message ?: "Не удалось обновить агента")
                refreshMachineFacts(agent, machineId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit(ErrorText.of(e, "Не удалось обновить агента"))
            } finally {
                _agentCliUpdating.value = false
            }
        }
    }

    // ── lifetime ───────────────────────────────────────────────────────────

    private var opened: String? = null

    /** Keeps the chat's transcript live while the controller lives. */
    private val holding = scope.launch {
        _sessionId.collect { sid ->
            opened?.let { client.closeSession(it) }
            opened = sid
            if (sid != null) client.openSession(sid)
        }
    }

    /** The user left this chat for another one: a take is heard, talk goes on. */
    fun leftChat() {
        dictator.onBackground()
        _suggestions.value = emptyList()
    }

    /** The chat is no longer shown anywhere. */
    fun onBackground() {
        dictator.onBackground()
    }

    fun dispose() {
        endTalk()
        dictator.dispose()
        uploads.values.forEach { it.cancel() }
        holding.cancel()
        opened?.let { client.closeSession(it) }
        opened = null
    }
}

/** Schedules a reminder card's message unless it is scheduled already. */
internal fun putReminder(controller: ChatController, reminder: MessageButton.Reminder) {
    if (reminder.scheduled) return controller.emit("Напоминание уже поставлено")
    if (reminder.at <= System.currentTimeMillis()) return controller.emit("Время напоминания уже прошло")
    controller.scheduleText(reminder.localId, reminder.text, reminder.at)
}
