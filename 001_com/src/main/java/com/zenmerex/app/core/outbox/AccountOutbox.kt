package com.zenmerex.app.core.outbox

import com.zenmerex.app.AppPrefs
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.util.UUID

/**
 * Короткий ключ аккаунта: первые 16 символов base64url от SHA-256 исходного
 * адреса сервера и токена.
 */
fun Credentials.cacheKey(): String =
    B64.encUrl(Crypto.sha256("${ServerMove.original(serverUrl)}|$token".encodeToByteArray())).take(16)

/**
 * Переносит outbox со старого (от токена) ключа аккаунта в стабильный. Сливает с уже
 * накопленным под стабильным ключом, пропуская элементы с совпадающим localId.
 */
fun AppPrefs.adoptOutbox(account: String, tokenKey: String) {
    // Required: with equal keys, the final setOutbox(tokenKey, null) would erase the outbox just
    // saved.
    if (account == tokenKey) return
    val legacy = outbox(tokenKey) ?: return
    val old = OutboxCodec.decode(legacy)
    val current = OutboxCodec.decode(outbox(account))
    // Current items keep their place and legacy items are appended; a legacy item whose localId
    // already exists under the stable key is dropped, so the current copy wins.
    val carried = current + old.filterNot { item -> current.any { it.localId == item.localId } }
    setOutbox(account, OutboxCodec.encode(carried))
    // Cleared only after the merged list is saved. If the process dies in between, the next call
    // merges again, and the localId check drops the duplicates.
    setOutbox(tokenKey, null)
}

/**
 * Строит очередь отправки для аккаунта; её состояние хранится в prefs под ключом
 * этого аккаунта.
 */
fun accountOutbox(
    scope: CoroutineScope,
    client: HappierClient,
    prefs: AppPrefs,
    account: String,
): OutboxSender {
    // Reads and writes touch only this account's key, so each account's queue stays separate.
    val store = object : OutboxPersistence {
        override fun load(): String? = prefs.outbox(account)
        override fun save(json: String?) = prefs.setOutbox(account, json)
    }
    val forwards = AgentForwardFiles(client, VoiceTranscriber(client, prefs))
    return OutboxSender(
        scope = scope,
        store = store,
        publish = { item ->
            // Отправляется только заранее собранное тело (sealed).
            val body = checkNotNull(item.sealed) { "Сообщение не подготовлено" }
            if (item.deliverAt != null) client.postScheduled(item.sessionId, body)
            else client.postPending(item.sessionId, body)
        },
        reseal = { item ->
            if (item.deliverAt != null) {
                client.buildScheduledBody(
                    item.sessionId,
                    item.text,
                    item.deliverAt,
                    item.displayText,
                    item.extraMeta,
                    item.localId,
                    item.afterUsageReset,
                )
            } else {
                // Время создания сообщения уходит в метаданные.
                val sentAt = "homeagentSentAtV1" to JsonPrimitive(item.createdAt)
                // A pair added with plus replaces the same key, so this createdAt overrides any
                // zenmerexSentAtV1 already in extraMeta.
                client.buildPendingBody(
                    item.sessionId,
                    item.text,
                    item.delivery,
                    item.displayText,
                    item.extraMeta + sentAt,
                    item.localId,
                )
            }
        },
        preSend = forwards::prepare,
    )
}

/**
 * Собирает элемент очереди для чата: если сессия сейчас занята, используется [busy],
 * иначе обычная отправка.
 */
fun chatMessage(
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
    // An unknown session, or one that is not working, gets Delivery.Send.
    val delivery = if (client.sessions.value[sessionId]?.isWorking == true) busy else Delivery.Send
    // Пока действует лимит, доставка откладывается до его окончания.
    val limitHoldAgainst = client.limitHoldUntil(sessionId)
    // afterUsageReset is true exactly when deliverAt came from a limit hold.
    return OutboxItem(
        localId,
        sessionId,
        words,
        displayText,
        meta,
        delivery,
        now,
        deliverAt = limitHoldAgainst,
        afterUsageReset = limitHoldAgainst != null,
        ownedFiles = ownedFiles,
    )
}

/** Отправляет сообщение через очередь, если она есть, иначе напрямую клиентом. */
suspend fun sendChatMessage(
    client: HappierClient,
    sender: OutboxSender?,
    item: OutboxItem,
) {
    // Для архивной сессии сначала вызывается archive; сбой отправку не прерывает.
    if (client.sessions.value[item.sessionId]?.archivedAt != null) {
        runCatching { client.archive(item.sessionId, true) }
    }
    when {
        // With a sender, every item goes through the outbox; direct client calls happen only
        // without one.
        sender != null -> sender.enqueue(item)

        item.deliverAt == null ->
            client.enqueue(
                item.sessionId,
                item.text,
                item.delivery,
                item.displayText,
                item.extraMeta,
                item.localId,
            )

        else ->
            client.schedule(
                item.sessionId,
                item.text,
                item.deliverAt,
                item.displayText,
                item.extraMeta,
                item.localId,
                item.afterUsageReset,
            )
    }
}

/**
 * Отправляет в чат картинку: определяет тип, копирует файл в спул, готовит его через
 * [prepareForAgent] и ставит в очередь сообщение с картинкой как вложением.
 * Если файл не распознан как медиа — null, ничего не отправляется.
 */
suspend fun sendChatPicture(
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
    val owned = withContext(Dispatchers.IO) {
        // Unrecognised media exits before any spool file is made; the outer elvis then returns
        // null without enqueueing.
        val mime = MediaMime.sniff(source) ?: return@withContext null
        val (dest, safeName) = spoolFile(spool, name, mime)
        try {
            source.copyTo(dest, overwrite = true)
        } catch (e: Exception) {
            // A partial copy is removed before rethrowing, so a failed copy leaves nothing in the
            // spool.
            dest.delete()
            throw e
        }
        val draft = AttachmentDraft(UUID.randomUUID().toString(), dest, safeName, mime, dest.length())
        val ready = prepareForAgent(draft)
        // prepareForAgent may return a different file. The spooled copy is then deleted, so the
        // item owns only the file that was returned.
        if (ready.file.path != dest.path) dest.delete()
        ready
    } ?: return null
    val picture = AttachmentRef(
        owned.name,
        null,
        owned.mime,
        owned.file.length(),
        owned.file.path,
    )
    val ref = ForwardRef(
        null,
        "",
        listOf(
            ForwardedMessage(
                "",
                "",
                true,
                attachments = listOf(picture),
            ),
        ),
    )
    // words serves as both text and displayText. The prepared file is listed as owned by the item.
    val item = chatMessage(
        client,
        busy,
        sessionId,
        words,
        words,
        emptyMap(),
        localId,
        ownedFiles = listOf(owned.file.path),
    )
    // stage прикрепляет ссылку на картинку к сообщению.
    val staged = AgentForwardFiles(client).stage(item, ref, ForwardOptions(true))
    // The staged item is the one enqueued and returned, not the item from chatMessage.
    sender.enqueue(staged)
    return staged
}
