package com.zenmerex.app.ui.chat

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.people.PeopleFiles

import java.io.File
import java.util.UUID

import kotlinx.serialization.json.JsonObject

/**
 * Лаунч-параметры сессии → bindings аккаунта. null, если у агента нет выбора аккаунта.
 * Выбор — аккаунт из конфигурации, если он валиден, иначе аккаунт агента по умолчанию.
 */
internal fun launchAccountBindings(state: ConnectedAccounts.State, l: LaunchConfig): JsonObject? {
    if (!state.hasChoice(l.agent.id)) return null
    // A missing or invalid configured account falls back to the agent default.
    val sel = l.account?.takeIf { state.valid(it) } ?: state.defaultOf(l.agent.id)
    return ConnectedAccounts.bindings(l.agent.id, sel)
}

/**
 * Merge каталога моделей: модели ядра задают состав и **порядок**, а метаданные берутся
 * из опубликованного каталога по id (если там есть такая модель). Опубликованные модели,
 * которых нет в ядре, идут хвостом. Пустое ядро — возвращается опубликованный каталог.
 */
internal fun mergeModels(machine: List<ModelInfo>, published: List<ModelInfo>): List<ModelInfo> {
    if (machine.isEmpty()) return published
    val byId = published.associateBy { it.id }
    val machineIds = machine.map { it.id }.toSet()
    // On a matching id the published entry replaces the core one, but the position stays the core
    // one; core [a, b] with published [b, c] gives [a, published b, c].
    val known = machine.map { byId[it.id] ?: it }
    val extra = published.filter { it.id !in machineIds }
    return known + extra
}

/**
 * Источник вложения из уже сохранённого [file]. Копия в спул делается только в
 * [AttachmentSource.copyInto]; [AttachmentSource.release] вызывает [onRelease] один раз.
 */
internal fun retainedFileSource(
    file: File,
    name: String,
    mime: String?,
    onRelease: () -> Unit,
): AttachmentSource =
    object : AttachmentSource {
        private var released: Boolean = false

        override fun copyInto(spool: File): AttachmentDraft {
            // Calling copyInto after release fails with IllegalStateException.
            check(!released) { "Вложение уже закрыто" }
            // Предел размера вложения — 2000 МиБ.
            check(file.length() <= 2097152000L) { PeopleFiles.overLimit() }
            val (out, safeName) = spoolFile(spool, name, mime)
            try {
                file.copyTo(out, overwrite = true)
            } catch (e: Exception) {
                // The temp file already exists, so a partial copy is deleted before rethrowing and
                // leaves nothing in the spool.
                out.delete()
                throw e
            }
            return AttachmentDraft(UUID.randomUUID().toString(), out, safeName, mime, out.length())
        }

        override fun release() {
            if (!released) {
                onRelease()
                // The flag is set only after onRelease returns; if onRelease throws, a later
                // release calls it again.
                released = true
            }
        }
    }

/**
 * Создаёт в [spool] временный файл под вложение. Расширение берётся из безопасного имени,
 * если оно из 1–16 символов `a-z0-9`, иначе по MIME-типу, иначе `bin`.
 */
internal fun spoolFile(
    spool: File,
    name: String,
    mime: String? = null,
): Pair<File, String> {
    spool.mkdirs()
    val safeName = FileNames.forAttachment(name, mime)
    // Uppercase or over-long extensions fail here; for example "PDF" falls through to the MIME
    // type.
    val ext = MediaRefs.ext(safeName).takeIf { it.length in 1..16 && it.all { c -> c in 'a'..'z' || c in '0'..'9' } }
        ?: FileNames.extFor(mime)
        ?: "bin"
    // createTempFile adds a unique part between prefix and suffix, so equal names never collide.
    return File.createTempFile("share-", ".$ext", spool) to safeName
}

/** Реестр чата для дерева композиции; по умолчанию отсутствует. */
internal val LocalChatRegistry: ProvidableCompositionLocal<ChatRegistry?> = staticCompositionLocalOf { null }

/**
 * Строки чата плюс исходящие сообщения, которые ещё не стали ни ожидающими, ни
 * подтверждёнными.
 */
internal fun buildChatItems(
    rows: List<ChatItem>,
    outgoing: List<OutgoingMessage>,
    pendingLocalIds: Set<String>,
    committedLocalIds: Set<String>,
): List<ChatItem> {
    val extra =
        outgoing
            .filter { it.localId !in pendingLocalIds && it.localId !in committedLocalIds }
            .map { o ->
                ChatItem.User(
                    key = "out-${o.localId}",
                    text = o.text,
                    attachmentRefs = o.attachmentRefs,
                    at = o.createdAt,
                    state =
                        when (o.state) {
                            "uploading" -> "uploading"
                            "waiting" -> "waiting"
                            "paused" -> "paused"
                            "failed" -> "failed"
                            else -> "sending"
                        },
                    localId = o.localId,
                    sendError = o.error,
                    replyTo = o.replyTo,
                    forward = o.forward,
                )
            }
    return rows + extra
}
