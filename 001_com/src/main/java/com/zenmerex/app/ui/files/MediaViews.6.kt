package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.WindowWidth
import com.zenmerex.app.ui.windowClass

/**
 * Описание воспроизведения для файла или null, если он не из воспроизводимых (не аудио и не видео-сообщение).
 * [play] даёт файл только через [acquireMedia].
 *
 * [at] — стартовая позиция (0 — с начала, по умолчанию).
 * [kind] — заданный вид; без него — по имени и MIME-типу.
 */
fun playItemOf(
    t: FileTarget,
    files: RemoteFiles?,
    at: Long = 0L,
    kind: PlayKind? = null,
): PlayItem? {
    // An explicit kind skips detection. An unrecognised file yields null.
    val k = kind ?: PlayKind.file(t.name, t.mimeType) ?: return null
    val round = k == PlayKind.Round
    // A round is accepted without the audio check. Every other kind must look like audio by name
    // or MIME type.
    if (!round && !AudioTags.isAudio(t.name, t.mimeType)) return null
    val voice = k == PlayKind.Voice
    // Музыка с известным источником получает ключ из сообщения, а не из байтов.
    val music = t.media?.let { m ->
        val s = m.handle.source
        s?.let { "music:${it.chat.accountId}:${it.chat.id}:${it.idKind}:${it.id}:${m.handle.id}" }
    }
    // Without media, the key comes from machine, path and size, so a file rewritten at the same
    // path with the same size keeps its key.
    val byte = t.media?.let { "media:${it.handle}:${it.version}" } ?: "file:${t.machineId}:${t.path}:${t.sizeBytes}"
    // Голос и кружки всегда идут по байтовому ключу.
    val tagOnly = round || voice
    // For music the key joins the message key (or the handle id when there is no source) with the
    // media version, so a new version gives a new key.
    val sourceKey = if (!tagOnly) (t.media?.let { m -> "${music ?: m.handle.id}:${m.version}" } ?: byte) else byte
    // id keeps the versionless message key when there is one.
    val id = if (!tagOnly) (music ?: sourceKey) else sourceKey
    return PlayItem(
        itemId = id,
        kind = if (round) PlayKind.Round else if (voice) PlayKind.Voice else PlayKind.Music,
        name = t.name,
        artistOverride = if (voice) "Голосовое" else null,
        sessionId = t.sessionId,
        sourceChat = t.media?.handle?.source?.chat,
        at = at,
        available = t.media?.available ?: { true },
        sourceKey = sourceKey,
        // Лиза держится, пока keep не вернёт файл, и закрывается сразу после.
        play = { keep -> acquireMedia(t, files).use { lease -> keep(lease.file) } },
    )
}

/**
 * «Открыть картинку» с полноценной галереей. В широком окне — галерея чата
 * (LocalChatGallery), в узком — общая галерея (LocalOpenGallery).
 */
@Composable
fun rememberOpenAmong(images: List<FileTarget>): (FileTarget) -> Unit {
    val open = LocalOpenFile.current
    val gallery = LocalOpenGallery.current
    val chat = LocalChatGallery.current
    val whole = windowClass().width >= WindowWidth.Medium
    // Обработчик пересоздаётся при смене ширины, списка картинок или локальных обработчиков.
    return remember(whole, chat, images, gallery, open) {
        { t: FileTarget ->
            // Вне списка — обычное открытие; в широком окне — галерея чата, иначе — галерея с позиции.
            val index = images.indexOf(t)
            when {
                index < 0 -> open(t)
                whole -> chat(t)
                else -> gallery(images, index)
            }
        }
    }
}
