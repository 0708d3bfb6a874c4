package com.zenmerex.desktop

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.outbox.OutboxPersistence
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.AudioRecorder
import com.zenmerex.app.core.voice.DesktopAudioPlayer
import com.zenmerex.app.core.voice.PcmWavWriter
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.SttRoute
import com.zenmerex.app.ui.chat.ChatEnv
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.Dictation
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Each triple is read as session id, display name and avatar pack. The id keys the maps, and the
 * name and pack go into the assistant settings.
 */
internal class FloatingAssistantPreviewData(
    private val scope: CoroutineScope,
    assistants: List<Triple<String, String, String>> = listOf(
        Triple("ada", "Ада", "mint"),
        Triple("boris", "Борис", "cloud"),
    ),
) : AutoCloseable {
    val dir: File = Files.createTempDirectory("zenmerex-floating-preview-").toFile()
    val prefs = AppPrefs.desktop(FloatingPreviewStore(File(dir, "fictional-prefs.json")))
    val desktopPrefs = DesktopPrefs(FloatingPreviewStore(File(dir, "fictional-desktop.json")), shared = prefs)
    val client = HappierClient(
        Credentials("https://preview.invalid", "fictitious-preview", ByteArray(32), "app"),
    )
    /**
     * Messages per session id, kept in insertion order. append derives each new seq from these
     * lists.
     */
    private val rows = linkedMapOf<String, MutableList<RawMessage>>()
    private val chats = linkedMapOf<String, SessionInfo>()
    /**
     * Accumulates assistant names and avatars and is passed unchanged to every seedPreview call.
     */
    private var settings = jsonOf()
    private val sender: OutboxSender
    val registry: ChatRegistry

    /**
     * While true, the send lambda throws IOException, so queued items are not delivered. Switching
     * back to false calls onConnectivity so the sender can try them again.
     */
    var offline: Boolean = false
        set(value) { field = value; if (!value) sender.onConnectivity() }

    init {
        sender = OutboxSender(
            scope = scope,
            persistence = object : OutboxPersistence {
                private var saved: String? = null
                override fun load(): String? = saved
                override fun save(json: String?) { saved = json }
            },
            send = { item ->
                if (offline) throw IOException("Стенд: нет соединения")
                val text = item.displayText ?: item.text
                append(item.sessionId, text, agent = false, localId = item.localId)
                delay(500)
                append(item.sessionId, "Это пробный ответ на: $text\n\nСообщение прошло через общий ChatController и очередь. В этом макете отвечают вымышленные ассистенты.")
            },
        )
        // The registry takes the sender as its outbox, so the sender must be assigned before this
        // point.
        registry = ChatRegistry(
            ChatEnv(
                spoolDir = File(dir, "spool"),
                newRecorder = { PreviewRecorder(File(dir, "audio")) },
                remoteFiles = { null },
                speaker = Speaker(newPlayer = { DesktopAudioPlayer() }, scope = scope),
            ),
            prefs = prefs,
            client = client,
            scope = scope,
            outbox = sender,
        )
        // The session is stored before append runs, because append reads it with getValue.
        assistants.forEach { (id, name, pack) ->
            chats[id] = SessionInfo(
                id, 1, false, 1, 1, 1, null, false,
                jsonOf(
                    "machineId" to "preview-machine",
                    "path" to "C:/ZenmeRex/assistants/$id",
                    "flavor" to "claude",
                    "summary" to jsonOf("text" to name),
                ),
                1, null, 1, null, "e2ee", 0, null, null, "completed", 0, 0L,
            )
            // This key matches the "preview-machine" machineId and the assistant id in the session
            // metadata above.
            settings = Assistants.withName(settings, "preview-machine/$id", name)
            settings = Assistants.withAvatar(settings, "preview-machine/$id", pack)
            rows[id] = mutableListOf()
            // The ten paragraphs make the intro long enough to need scrolling inside the small
            // card.
            append(id, "Помогу с вопросом или поручением. Это изолированный макет.\n\n" + (1..10).joinToString("\n\n") { "Абзац $it: длинный ответ остаётся в небольшой карточке и читается прокруткой. Текущий получатель не меняется, когда пишет другой ассистент." })
        }
        // Sets each session's last viewed seq to its current seq, so the intro message starts out
        // already read.
        chats.replaceAll { _, s -> s.copy(lastViewedSessionSeq = s.seq) }
        client.seedPreview(chats.values.toList(), emptyList(), rows.mapValues { it.value.toList() }, settings = settings)
        sender.start()
        desktopPrefs.showFloating()
        val state = FloatingAssistantState(client, registry, desktopPrefs, "preview")
        // first() throws if the state lists no session matching the first configured id, including
        // when the assistant list is empty.
        state.assistants().first { it.session.id == assistants.first().first }.let {
            state.choose(it)
            state.collapse()
        }
        // Replaces speech input for each chat surface. The link always reports up, and recognition
        // waits one second before returning a fixed phrase, so dictation works without a real
        // machine.
        chats.keys.forEach { id ->
            registry.forSurface(id).apply {
                sttLinkUp = { true }
                sttRouteOverride = { _ -> SttRoute.Machine("preview-machine", "Пробная диктовка") }
                sttRecogniserOverride = { _, _ -> delay(1000); "Тестовая фраза из пробной диктовки" }
            }
        }
    }

    /**
     * Requires `id` to exist in `chats`, otherwise getValue throws after the message has already
     * been added to `rows`.
     */
    fun append(id: String, text: String, agent: Boolean = true, localId: String? = null, meta: JsonObject? = null) {
        val list = rows.getOrPut(id) { mutableListOf() }
        // The new seq is one more than the largest in the list. For example, seqs 1, 2 and 3 give
        // 4, and an empty list gives 1. The message id becomes "ada-4".
        val seq = (list.maxOfOrNull(RawMessage::seq) ?: 0L) + 1
        val now = System.currentTimeMillis()
        list += RawMessage("$id-$seq", seq, localId, null, now, now, jsonOf(
            "role" to if (agent) "assistant" else "user",
            "content" to jsonOf("type" to "text", "text" to text),
            "meta" to meta,
        ))
        // Advances the session's seq to the new message, which leaves it unread until read is
        // called.
        chats[id] = chats.getValue(id).copy(seq = seq, updatedAt = now)
        client.seedPreview(chats.values.toList(), emptyList(), rows.mapValues { it.value.toList() }, settings = settings)
    }

    /**
     * Adds an assistant message with empty text whose only content is the media attachment in
     * meta.
     */
    fun mediaExample() = append("ada", "", meta = jsonOf("happierMedia" to jsonOf("kind" to "session_media.v1", "payload" to jsonOf("media" to listOf(jsonOf("id" to "fake-photo", "name" to "fictitious-photo.png", "path" to ".happier/uploads/generated/photo.png", "mimeType" to "image/png", "category" to "generated"))))))

    fun attentionExamples() {
        // The "ada" session gets a stream error, and every other session gets one pending hold.
        chats.replaceAll { id, s ->
            when (id) {
                "ada" -> s.copy(streamError = jsonOf("source" to "stream_error", "provider" to "claude", "occurredAt" to System.currentTimeMillis()))
                else -> s.copy(agentState = jsonOf("homeagentPeerHoldsV1" to jsonOf("pending" to listOf(jsonOf("key" to "fake-hold", "from" to "fake", "heldAt" to System.currentTimeMillis())))))
            }
        }
        client.seedPreview(chats.values.toList(), emptyList(), rows.mapValues { it.value.toList() }, settings = settings)
    }

    fun activate(id: String) {
        // Unknown ids are ignored, but the client is still reseeded.
        chats.computeIfPresent(id) { _, session -> session.copy(active = true, activeAt = System.currentTimeMillis()) }
        client.seedPreview(chats.values.toList(), emptyList(), rows.mapValues { it.value.toList() }, settings = settings)
    }

    fun ask(id: String) {
        chats.computeIfPresent(id) { _, session -> session.copy(agentState = jsonOf("homeagentPeerHoldsV1" to jsonOf("pending" to listOf(jsonOf("key" to "fake-hold-$id", "from" to "fake", "heldAt" to System.currentTimeMillis()))))) }
        client.seedPreview(chats.values.toList(), emptyList(), rows.mapValues { it.value.toList() }, settings = settings)
    }

    /**
     * Ignores unknown ids and any seq beyond the session's current one. The last viewed value
     * never moves backwards. For example, with seq 5 and last viewed 3, read(id, 4) gives 4, a
     * later read(id, 2) keeps 4, and read(id, 6) does nothing.
     */
    fun read(id: String, seq: Long) {
        val current = chats[id] ?: return
        if (seq > current.seq) return
        chats[id] = current.copy(lastViewedSessionSeq = maxOf(current.lastViewedSessionSeq ?: 0L, seq))
        client.seedPreview(chats.values.toList(), emptyList(), rows.mapValues { it.value.toList() }, settings = settings)
    }

    /**
     * Marks the media message as read and then appends one more reply, so exactly one unread
     * message follows the viewed attachment.
     */
    fun readThenReply() {
        mediaExample()
        read("ada", chats.getValue("ada").seq)
        append("ada", "Новый короткий ответ после просмотренного вложения")
    }

    /**
     * Uses the newest AgentText item from the "ada" conversation and does nothing if there is
     * none. The speaker state is set to Busy with that item's key alongside the dictation preview.
     */
    fun speechWithDictation(d: Dictation) {
        val c = registry.forSurface("ada")
        val answer = ChatNormalizer.normalize(rows.getValue("ada")).filterIsInstance<ChatItem.AgentText>().lastOrNull() ?: return
        c.previewDictation(d)
        (c.speakerState as MutableStateFlow<Speaker.State>).value = Speaker.State.Busy(answer.key, true)
    }

    /**
     * Disposes the registry before stopping the outbox sender and the client it uses.
     */
    override fun close() { registry.dispose(); sender.stop(); client.stop() }

    /**
     * Fakes a recorder. start writes a real WAV file of 32,000 zero bytes. Elapsed time reads
     * 1,000 ms while recording and 0 otherwise, and the level is always 0.1.
     */
    private class PreviewRecorder(private val folder: File) : AudioRecorder {
        override var file: File? = null
        private var recording = false
        override val isRecording: Boolean get() = recording
        override val elapsedMs: Long get() = if (recording) 1_000 else 0
        override fun start(): File {
            folder.mkdirs()
            val f = File(folder, "preview-${System.nanoTime()}.wav")
            file = f
            PcmWavWriter(f).use { writer -> writer.write(ByteArray(32_000), 0, 32_000) }
            recording = true
            return f
        }
        /**
         * Returns the file from the last start, or null if start was never called.
         */
        override fun stop(): File? { recording = false; return file }
        override fun stopQuietly() { recording = false }
        override fun level(): Float = 0.1f
    }
}
