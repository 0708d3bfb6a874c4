package com.zenmerex.app.core.outbox

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.PrefStore
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.ServerMove
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.media.MediaMime
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.chat.AgentForwardFiles
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.spoolFile
import com.zenmerex.app.ui.people.prepareForAgent
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Stores the queue of [account] and drops the given drafts in one commit. If the commit fails, keys
 * that did change are restored and an error is raised instead of dropping the message silently.
 */
internal fun storeOutbox(prefs: PrefStore, account: String, json: String?, draftKeys: List<String>) {
    val outboxKey = "outbox_$account"
    val drafts = draftKeys.map { "draft_$it" }
    // Snapshot every key before editing so a failed commit can be rolled back to exactly these
    // values; null means the key was absent.
    val keys = (drafts + outboxKey).associateWith { prefs.getString(it, null) }
    val edit = prefs.edit()
    if (json == null) edit.remove(outboxKey) else edit.putString(outboxKey, json)
    for (key in drafts) edit.remove(key)
    // commit() writes synchronously and returns false on failure, so the rollback below only runs
    // when the write did not succeed.
    if (edit.commit()) return
    // Restore the keys that changed anyway, so what is stored matches the state before the write.
    val rolledBack = keys.filter { (key, value) -> prefs.getString(key, null) != value }
    if (rolledBack.isNotEmpty()) prefs.edit().apply {
        for ((key, value) in rolledBack) if (value == null) remove(key) else putString(key, value)
        apply()
    }
    // Throws IllegalStateException so the caller sees the failure even after the rollback.
    error("Не удалось сохранить сообщение на устройстве")
}

/** Logs before and after the post. */
internal suspend fun <T> tracePendingPost(localId: String, post: suspend () -> T): T {
    AppLog.i("Send", "posting pending localId=$localId")
    val result = post()
    // Logged only when post returns normally; an exception skips this line and propagates.
    AppLog.i("Send", "relay acknowledged localId=$localId")
    return result
}

/**
 * Binds the cache to the server connection (original server URL plus token) rather than just the account.
 */
internal fun Credentials.cacheKey(): String =
    B64.encUrl(Crypto.sha256((ServerMove.original(serverUrl) + "|" + token).encodeToByteArray()))
        .take(16)

/**
 * Moves the queue stored under [tokenKey] into the queue of [account]. If the current queue already
 * contains an entry with the same localId, the one being adopted loses, otherwise delivery would be doubled.
 *
 * The old queue is deleted only after the new one is written.
 */
internal fun AppPrefs.adoptOutbox(account: String, tokenKey: String) {
    // With equal keys the final write below would clear the queue that was just saved.
    if (account == tokenKey) return
    val legacy = outbox(tokenKey) ?: return
    val entries = OutboxCodec.decode(legacy)
    val existing = OutboxCodec.decode(outbox(account))
    // Existing entries stay first and keep their order; adopted entries are appended in their
    // stored order.
    val adopted = entries.filter { candidate -> existing.none { it.localId == candidate.localId } }
    setOutbox(account, OutboxCodec.encode(existing + adopted))
    // Cleared only after the merged queue is written, so a failure in between leaves both copies
    // rather than neither.
    setOutbox(tokenKey, null)
}

/**
 * An outbox sender whose queue and drafts are stored under [account].
 */
internal fun accountOutbox(
    scope: CoroutineScope,
    client: HappierClient,
    prefs: AppPrefs,
    account: String,
): OutboxSender {
    val persistence = object : OutboxPersistence {
        override fun load(): String? = prefs.outbox(account)
        override fun save(json: String?) = prefs.setOutbox(account, json)
        override fun acceptDraft(json: String?, draftKeys: List<String>) =
            prefs.setOutbox(account, json, draftKeys)
    }
    val forwards = AgentForwardFiles(client, VoiceTranscriber(client, prefs))
    return OutboxSender(
        scope = scope,
        persistence = persistence,
        // Unarchive the session before posting so the message reaches it.
        send = { item ->
            unarchiveForSend(client, item.sessionId)
            val sealed = checkNotNull(item.sealed) { "Сообщение не подготовлено" }
            if (item.deliverAt != null) client.postScheduled(item.sessionId, sealed)
            else client.postPending(item.sessionId, sealed)
        },
        seal = { item ->
            val deliverAt = item.deliverAt
            if (deliverAt != null) client.buildScheduledBody(
                item.sessionId, item.text, deliverAt, item.displayText, item.extraMeta, item.localId,
                item.afterUsageReset,
            )
            else client.buildPendingBody(
                item.sessionId, item.text, item.delivery, item.displayText,
                item.extraMeta + ("homeagentSentAtV1" to JsonPrimitive(item.createdAt)),
                item.localId,
            )
        },
        prepare = forwards::prepare,
    )
}

/**
 * Assembles a chat message item: it goes with [busy] delivery while the session is working, otherwise
 * it is sent right away.
 */
internal fun chatMessage(
    client: HappierClient,
    busy: Delivery,
    sessionId: String,
    words: String,
    displayText: String?,
    meta: Map<String, JsonElement>,
    localId: String = UUID.randomUUID().toString(),
    ownedFiles: List<String> = emptyList(),
    now: Long = System.currentTimeMillis(),
): OutboxItem {
    val session = client.sessions.value[sessionId]
    // An unknown session counts as not working, so the message gets Delivery.Send.
    val delivery = if (session?.isWorking == true) busy else Delivery.Send
    val holdUntil = client.limitHoldUntil(sessionId)
    return OutboxItem(
        localId = localId,
        sessionId = sessionId,
        text = words,
        displayText = displayText,
        extraMeta = meta,
        delivery = delivery,
        createdAt = now,
        // A message sent while a limit hold is running is scheduled for the predicted unlock, and
        // afterUsageReset marks it as such.
        deliverAt = holdUntil,
        ownedFiles = ownedFiles,
        afterUsageReset = holdUntil != null,
    )
}

/**
 * Unarchives the session before sending when the known session info says it is archived.
 */
private suspend fun unarchiveForSend(client: HappierClient, sessionId: String) {
    if (client.sessions.value[sessionId]?.archivedAt == null) return
    client.archive(sessionId, unarchive = true, refreshAfter = false)
}

/**
 * Queues the item on [sender]; without a queue the message is sent directly.
 */
internal suspend fun sendChatMessage(
    client: HappierClient,
    sender: OutboxSender?,
    item: OutboxItem,
) {
    if (sender != null) {
        sender.enqueue(item)
        return
    }
    // Without a queue, send directly.
    unarchiveForSend(client, item.sessionId)
    // Local copy so the null check smart-casts for the schedule call.
    val deliverAt = item.deliverAt
    if (deliverAt == null) client.enqueue(
        item.sessionId, item.text, item.delivery, item.displayText, item.extraMeta, item.localId,
    ) else client.schedule(
        item.sessionId, item.text, deliverAt, item.displayText, item.extraMeta, item.localId,
        afterUsageReset = item.afterUsageReset,
    )
}

/**
 * Copies the picture into the spool, prepares it for the agent and queues it as a forwarded attachment.
 * Returns null when the file type is not recognised.
 */
internal suspend fun sendChatPicture(
    client: HappierClient,
    sender: OutboxSender,
    busy: Delivery,
    sessionId: String,
    words: String,
    source: File,
    name: String,
    spool: File,
    localId: String = UUID.randomUUID().toString(),
): OutboxItem? {
    val ready = withContext(Dispatchers.IO) {
        // The type is taken from the file's content; a file of unknown type is not sent.
        val mime = MediaMime.sniff(source) ?: return@withContext null
        val (copy, safeName) = spoolFile(spool, name, mime)
        try {
            source.copyTo(copy, overwrite = true)
        } catch (e: Exception) {
            // Remove the partial copy so a failed copy leaves nothing in the spool.
            copy.delete()
            throw e
        }
        val draft = AttachmentDraft(
            id = UUID.randomUUID().toString(), file = copy, name = safeName, mimeType = mime, sizeBytes = copy.length(),
        )
        // Preparation may produce a different file; the spool copy is then deleted so only the
        // prepared file remains.
        prepareForAgent(draft).also { ready ->
            if (ready.file.path != copy.path) copy.delete()
        }
    } ?: return null
    val attachment = AttachmentRef(
        ready.name, null, ready.mime, ready.file.length(), ready.file.path,
    )
    val forward = ForwardRef(null, "", listOf(
        ForwardedMessage(
            "", "", true,
            attachments = listOf(attachment),
        ),
    ))
    // The caption serves as both text and displayText. The prepared file is listed as owned by the
    // item.
    val item = chatMessage(
        client, busy, sessionId, words, words, emptyMap(), localId,
        ownedFiles = listOf(ready.file.path),
    )
    val staged = AgentForwardFiles(client).stage(item, forward, ForwardOptions(true))
    sender.enqueue(staged)
    return staged
}
