package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntSize

import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.video.VideoSend
import com.zenmerex.app.ui.video.probeVideo

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Подготовка и отправка медиа для экрана «Люди»: фото сжимаются, небольшие PNG-скриншоты
 *  уходят как есть, видео пережимается, остальное — файлом. */

/** Предел стороны для фото. */
const val PHOTO_MAX_SIDE = 2560
/** Качество JPEG для фото. */
const val PHOTO_QUALITY = 87
/** Скрин до этого веса уезжает как есть, байт в байт. */
const val PNG_AS_IS_BYTES = 2L * 1024 * 1024
/** Граница стороны аватара. */
const val AVATAR_MAX_SIDE = 1600
const val AVATAR_MAX_BYTES = 2 * 1024 * 1024
/** Сторона миниатюры фото. */
const val PHOTO_THUMB_SIDE = 40

/** Готовит аватар из файла: JPEG не больше [AVATAR_MAX_SIDE] по стороне и [AVATAR_MAX_BYTES] по весу. */
fun prepareAvatar(file: File): ByteArray? {
    // preparePhoto output is reused only when it already meets both avatar limits. Otherwise it is
    // decoded again, bounded by AVATAR_MAX_SIDE, and passed to the ImageBitmap overload.
    val prepared = preparePhoto(file) ?: return null
    if (maxOf(prepared.width, prepared.height) <= AVATAR_MAX_SIDE &&
        prepared.jpeg.size <= AVATAR_MAX_BYTES
    ) return prepared.jpeg
    val full = decodeImageBytes(prepared.jpeg, AVATAR_MAX_SIDE) ?: return null
    return prepareAvatar(full)
}

/** Готовит аватар из уже декодированного изображения.
 *  Прогрессивно ужимает: сначала 1600 на 82, потом 1600 на 70, потом 1280 на 70 — и если
 *  и так не пролезает, возвращает null. */
fun prepareAvatar(image: ImageBitmap): ByteArray? {
    // Steps run from least to most loss, and the first result under AVATAR_MAX_BYTES wins. A
    // failed encode returns null at once without trying the remaining steps.
    val attempts = listOf(1600 to 82, 1600 to 70, 1280 to 70)
    for ((side, quality) in attempts) {
        val jpeg = encodeJpeg(image.fitInto(side), quality) ?: return null
        if (jpeg.size <= AVATAR_MAX_BYTES) return jpeg
    }
    return null
}

/** Вписывает изображение в границу, не растягивая. */
private fun ImageBitmap.fitInto(maxSide: Int): ImageBitmap {
    // Scale is taken from the longer side, so 4000x3000 into 1600 gives 0.4 and 1600x1200. Images
    // that already fit come back as the same instance and are never enlarged.
    val scale = maxSide.toFloat() / maxOf(width, height)
    if (scale >= 1f) return this
    // Keeps very thin images from rounding to zero: 5000x2 into 1600 gives 2*0.32=0.64, which
    // rounds to 1.
    val w = (width * scale).roundToInt().coerceAtLeast(1)
    val h = (height * scale).roundToInt().coerceAtLeast(1)
    val out = ImageBitmap(w, h)
    val canvas = Canvas(out)
    val paint = Paint().apply { filterQuality = FilterQuality.High }
    canvas.drawImageRect(this, dstSize = IntSize(w, h), paint = paint)
    return out
}

/**
 * A non-null MIME type decides on its own and the extension is ignored. A name without a dot
 * yields "" and is not a photo.
 */
fun isPhoto(mime: String?, name: String): Boolean =
    if (mime != null) mime.lowercase() in setOf(
        "image/jpeg", "image/png", "image/webp", "image/heic", "image/heif",
    )
    else name.substringAfterLast('.', "").lowercase() in
        setOf("jpg", "jpeg", "png", "webp", "heic", "heif")

/** Заменяет управляющие и путевые символы, обрезает до 120 знаков и никогда не возвращает пустоту. */
fun safeName(name: String): String {
    // Replaces path separators, the characters \ / : * ? " < > |, and control characters U+0000 to
    // U+001F.
    val cleaned = name.replace(Regex("""[\\/:*?"<>|\u0000-\u001F]"""), "_")
    // Dots and spaces are trimmed before the cut, so a name like ".." becomes empty and falls back
    // to "файл".
    return cleaned.trim('.', ' ').take(120).ifBlank { "файл" }
}

/** Загружает файл в чат [sessionId]: фото сжимается, небольшой PNG-скриншот уходит как есть,
 *  видео пережимается, остальное уходит файлом. С [identity] сначала пробует докачать
 *  прежнюю попытку. */
suspend fun sealIntoChat(
    client: HappierClient,
    sessionId: String,
    file: File,
    name: String,
    mimeType: String?,
    localId: String? = null,
    asFile: Boolean = false,
    slot: String = name,
    progress: (done: Long, total: Long) -> Unit = { _, _ -> },
    identity: String? = null,
): PeopleFiles.Ref = withContext(Dispatchers.IO) {
    // Заготовка ссылки: id и ключ заполняются после загрузки.
    fun draft(
        refName: String,
        mime: String?,
        size: Long,
        kind: PeopleFiles.Kind,
        width: Int? = null,
        height: Int? = null,
        thumb: String? = null,
        durationMs: Int? = null,
    ): PeopleFiles.Ref =
        PeopleFiles.Ref("", "", refName, mime, size, kind, width, height, thumb, durationMs)

    // Resume and fresh upload share this key, so a retry with the same identity finds the earlier
    // slot.
    val key = chatSlot(sessionId, localId, slot)
    if (identity != null) {
        // Сначала пробуем докачать прежнюю попытку.
        resumeInChat(client, sessionId, localId, key, identity, progress)?.let { return@withContext it }
    }
    val photo = if (!asFile && isPhoto(mimeType, name)) preparePhoto(file) else null
    // The PNG goes byte for byte but still carries its dimensions and thumbnail from preparePhoto.
    if (photo != null && screenshotAsIs(file, name, mimeType, photo)) {
        val meta = draft(name, "image/png", file.length(), PeopleFiles.Kind.Image,
            photo.width, photo.height, PeopleFiles.b64(photo.thumb))
        return@withContext client.putPeopleFile(sessionId, file, localId, key, identity, meta, progress)
            .placed(meta)
    }
    if (photo != null) {
        // Only the last extension is replaced: "a.b.png" becomes "a.b.jpg", and "scan" becomes
        // "scan.jpg".
        val base = name.substringBeforeLast('.', name)
        val meta = draft("$base.jpg", "image/jpeg", photo.jpeg.size.toLong(), PeopleFiles.Kind.Image,
            photo.width, photo.height, PeopleFiles.b64(photo.thumb))
        // The JPEG is uploaded from memory through uploadPeopleFile, without key, identity or
        // progress.
        return@withContext client.uploadPeopleFile(sessionId, photo.jpeg, localId).placed(meta)
    }
    val video = MediaRefs.isVideo(name, mimeType)
    val round = MediaRefs.isRound(name)
    // Round videos and files sent with asFile are not transcoded. A null from prepare sends the
    // original.
    val sent = if (video && !asFile && !round) VideoSend.prepare(file) else null
    val toSend = sent ?: file
    // Probes the file actually being sent, so size, dimensions and duration match the upload.
    val probe = if (video && !asFile) probeVideo(toSend, 320) else null
    val meta = if (probe != null) {
        val cover = probe.cover?.let { encodeJpeg(it, 72) }
        draft(
            if (sent != null) "${name.substringBeforeLast('.', name)}.mp4" else name,
            if (sent != null) "video/mp4" else (mimeType ?: MediaRefs.mime(name)),
            toSend.length(),
            if (round) PeopleFiles.Kind.Round else PeopleFiles.Kind.Video,
            probe.width.takeIf { it > 0 },
            probe.height.takeIf { it > 0 },
            cover?.let(PeopleFiles::b64),
            probe.durationMs.takeIf { it > 0 }?.toInt(),
        )
    } else draft(name, mimeType, toSend.length(), PeopleFiles.Kind.File)
    val out = client.putPeopleFile(sessionId, toSend, localId, key, identity, meta, progress).placed(meta)
    // Runs only after a successful upload. An exception from putPeopleFile skips it.
    if (video) VideoSend.done(file)
    out
}

/** Ключ слота загрузки: сессия, локальный id (или «-») и слот. */
fun chatSlot(sessionId: String, localId: String?, slot: String): String =
    "$sessionId/${localId ?: "-"}/$slot"

/** Докачивает прежнюю попытку загрузки; null, если её нет или у неё нет метаданных. */
suspend fun resumeInChat(
    client: HappierClient,
    sessionId: String,
    localId: String?,
    slot: String,
    identity: String,
    progress: (Long, Long) -> Unit = { _, _ -> },
): PeopleFiles.Ref? {
    val resumed = client.resumePeopleFile(sessionId, localId, slot, identity, progress, true)
        ?: return null
    // An earlier attempt without metadata counts as absent, and the caller starts a fresh upload.
    val meta = resumed.meta ?: return null
    return resumed.placed(meta)
}

/** PNG-скриншот небольшого веса и размера уходит как есть. */
private fun screenshotAsIs(file: File, name: String, mime: String?, photo: PreparedPhoto): Boolean =
    (name.endsWith(".png", true) || mime == "image/png") &&
        file.length() <= PNG_AS_IS_BYTES && maxOf(photo.width, photo.height) < PHOTO_MAX_SIDE

/** Готовит вложение для агента: фото пережимается в JPEG, если так меньше, видео — в MP4;
 *  иначе файл уходит как есть. */
suspend fun prepareForAgent(
    draft: AttachmentDraft,
    progress: (Float) -> Unit = {},
    onNote: (String) -> Unit = {},
): ReadyFile = withContext(Dispatchers.IO) {
    val raw = ReadyFile(draft.file, draft.name, draft.mimeType)
    if (draft.asFile) return@withContext raw
    val stem = draft.name.substringBeforeLast('.', draft.name)
    when {
        isPhoto(draft.mimeType, draft.name) -> {
            val photo = preparePhoto(draft.file) ?: return@withContext raw
            // Скриншот и JPEG не меньше оригинала уходят как есть.
            if (screenshotAsIs(draft.file, draft.name, draft.mimeType, photo) ||
                photo.jpeg.size >= draft.file.length()) return@withContext raw
            // The JPEG is written next to the source. Only this result deletes its file on
            // cleanup, and raw has no cleanup.
            val out = File(draft.file.parentFile, "${draft.file.name}.send.jpg")
            out.writeBytes(photo.jpeg)
            ReadyFile(out, "$stem.jpg", "image/jpeg") { out.delete() }
        }
        // Round videos and everything that is not a video go out unchanged.
        !MediaRefs.isVideo(draft.name, draft.mimeType) -> raw
        MediaRefs.isRound(draft.name) -> raw
        else ->
            VideoSend.prepare(draft.file, progress = progress, onNote = onNote)
                ?.let { ReadyFile(it, "$stem.mp4", "video/mp4") { VideoSend.done(draft.file) } }
                ?: raw
    }
}

/** Пересылает сообщения собеседнику через очередь; об ошибке доставки сообщает через [onFailed]. */
fun forwardToPerson(
    client: HappierClient,
    target: String,
    ref: ForwardRef,
    comment: String,
    hideSender: Boolean = false,
    onFailed: (ForwardOutcome) -> Unit = {},
): ForwardOutcome {
    val me = client.me.value
    val name = client.sessions.value[target]
        ?.let { People.chatName(it, me?.id, client.names.value) } ?: "собеседник"
    val wire = Forwards.forPerson(ref)
    // Only a failure to queue is reported here. Later delivery errors reach onFailed, and
    // cancellation is never reported.
    val delivery = try {
        PeopleOutbox.of(client).queueForward(target, wire, comment, me?.name, hideSender)
    } catch (e: Exception) {
        return ForwardOutcome(false, "Не переслано: ${SendErrors.describe(e)}", false)
    }
    // Ошибка доставки приходит уже после возврата, поэтому сообщается отдельно.
    delivery.invokeOnCompletion { cause ->
        if (cause != null && cause !is CancellationException) {
            onFailed(ForwardOutcome(false,
                "Не всё удалось переслать в «$name»: " +
                    "${SendErrors.describe(cause)}. Там можно повторить отправку",
                false))
        }
    }
    // Вложения, которые не удалось приложить, перечисляются в ответе.
    val lost = wire.items.flatMap { it.unavailableAttachments }.map { it.name }
    // Success is reported right after queueing, before delivery is known.
    return if (lost.isEmpty()) ForwardOutcome(true, "Переслано: $name")
    else ForwardOutcome(true, "Переслано: $name. Не удалось приложить: ${lost.joinToString()}",
        partial = true)
}
