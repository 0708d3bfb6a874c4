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
