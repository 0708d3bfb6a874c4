package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient.MachineFileTooBig
import com.zenmerex.app.core.sync.HappierClient.MachineUpload
import com.zenmerex.app.core.sync.HappierClient.MachineUploadRefused
import com.zenmerex.app.core.sync.HappierClient.UploadedFile
import com.zenmerex.app.core.transfer.Transfers
import java.io.File
import java.io.FileInputStream

/**
 * Заливка вложения на компьютер: начать (или продолжить [resume]) → переслать фрагменты →
 * финализировать. Файл читается из [File] потоком.
 *
 * Если продолженная заливка отклонена, когда фрагменты уже были присланы, она один раз
 * начинается заново со свежим черновиком; иначе отказ поднимается наружу. При отказе черновик
 * сбрасывается через [keep], а демону отправляется отмена заливки.
 */
internal suspend fun HappierClient.runAttachmentUpload(
    file: File,
    resume: MachineUpload?, keep: (MachineUpload?) -> Unit, sessionId: String,
    messageLocalId: String, fileName: String, mimeType: String, onProgress: (Long) -> Unit,
): UploadedFile {
    val sizeBytes = file.length()
    // Captured before up can be replaced, because the retry check must know whether the caller
    // passed a draft.
    val fresh = resume == null
    var up = resume ?: start(sessionId, messageLocalId, fileName, sizeBytes, keep)
    try {
        val uploaded = try {
            sendUpload(sizeBytes, sessionId, fileName, mimeType, file, onProgress, up)
        } catch (gone: MachineUploadRefused) {
            // Повторяем только продолженную заливку, в которой уже были присланы фрагменты:
            // начать заново со свежим черновиком. Свежую или ещё пустую заливку не повторяем.
            if (fresh || up.sent == 0L) throw gone
            up = start(sessionId, messageLocalId, fileName, sizeBytes, keep)
            sendUpload(sizeBytes, sessionId, fileName, mimeType, file, onProgress, up)
        }
        // Success: the draft is no longer needed.
        keep(null)
        return uploaded
    } catch (e: Exception) {
        // Отказ: сбросить черновик и попросить демон отменить заливку; сбой отмены не важен.
        if (e is MachineUploadRefused) {
            keep(null)
            // An abort failure is ignored so it never hides the original refusal.
            runCatching {
                sessionRpc(sessionId, "daemon.bulkTransfer.upload.abort",
                    jsonOf("uploadId" to up.uploadId))
            }
        }
        // Any other failure leaves the draft in place, so the upload can be resumed later from
        // up.sent.
        throw e
    }
}

/**
 * Начать заливку на демоне. Новый черновик передаётся в [keep] и возвращается.
 */
private suspend fun HappierClient.start(
    sessionId: String, messageLocalId: String, fileName: String,
    sizeBytes: Long, keep: (MachineUpload?) -> Unit,
): MachineUpload {
    val init = sessionRpc(sessionId, "daemon.bulkTransfer.upload.init", jsonOf(
        "t" to "session_attachment_upload_v1",
        "messageLocalId" to messageLocalId, "fileName" to fileName, "sizeBytes" to sizeBytes,
        "uploadLocation" to options().uploadLocation, "workspaceRelativeDir" to options().uploadDir,
        "vcsIgnoreStrategy" to "git_info_exclude", "vcsIgnoreWritesEnabled" to true,
    ), 60_000L)
    if (init["success"].getBool() != true) {
        // When of yields null, a generic error with the daemon's message is thrown instead.
        throw MachineFileTooBig.of(init["error"].getStr(), true, init["maxBytes"].getLong())
            ?: throw IllegalStateException(init["error"].getStr() ?: "Загрузка отклонена компьютером")
    }
    val uploadId = init["uploadId"].getStr() ?: throw IllegalStateException("Нет uploadId")
    // Default is 262144 bytes (256 KiB) when the daemon gives no chunk size.
    val chunkSize = (init["chunkSizeBytes"].getLong() ?: 262_144L).toInt()
    val recipient = init["recipientPublicKeyBase64"].getStr()
        ?: throw IllegalStateException("Нет ключа получателя")
    val up = MachineUpload(uploadId, chunkSize, B64.dec(recipient))
    keep(up)
    return up
}

/** Слепо переслать файл фрагментами и финализировать; вернуть присланное. Общее для обеих попыток. */
private suspend fun HappierClient.sendUpload(
    sizeBytes: Long, sessionId: String, fileName: String, mimeType: String,
    file: File, onProgress: (Long) -> Unit, up: MachineUpload,
): UploadedFile {
    Transfers.upload(
        sizeBytes, { FileInputStream(file) },
        UploadPieceSink(up, this, sessionId), up.chunkSize, up.sent,
        // Отказ демона окончательный — такой фрагмент не повторять.
        { it is MachineUploadRefused },
    ) { sent -> up.sent = sent
        onProgress(sent) }
    val fin = sessionRpc(sessionId, "daemon.bulkTransfer.upload.finalize",
        jsonOf("uploadId" to up.uploadId), 60_000L)
    if (fin["success"].getBool() != true) {
        // Finalize failure is raised as a refusal, so it triggers the single restart or the abort
        // like a refused piece.
        throw MachineUploadRefused(fin["error"].getStr() ?: "Не удалось завершить загрузку")
    }
    // A missing path becomes an empty string.
    val path = fin["path"].getStr().orEmpty()
    // Falls back to the local file length when the daemon omits the size.
    val size = fin["sizeBytes"].getLong() ?: sizeBytes
    return UploadedFile(fileName, path, size, fin["sha256"].getStr(), mimeType)
}
