/*
 * Resolves a message's media to a local file. Remote media uses the existing local path if it is a
 * file; otherwise it uses a ready copy, or downloads under a token built from the version and the
 * read's stamp. The download is discarded if the base's stat changed during the fetch. Sealed
 * media is copied into a temp file under the scratch folder.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.media.MediaSourceChangedException
import com.zenmerex.app.core.model.MessageMediaOrigin
import java.io.File

internal suspend fun ClientMediaRepository.targetFetch(
        origin: MessageMediaOrigin?,
        read: ClientMediaRepository.TargetRead?,
        base: FileTarget,
        scopedBase: FileTarget,
        version: String,
        transport: RemoteFiles,
        handle: AttachmentHandle,
        source: MessageRef,
        sourceValidation: () -> ActionFailure?,
    ): File {
        // A reported validation failure, or a null origin on the next line, throws
        // IllegalStateException before any file work.
        targetValidate(sourceValidation)?.let { error(it.message) }
        return when (val fresh = origin ?: error("Файл недоступен")) {
            is MessageMediaOrigin.Remote -> fresh.attachment.localPath?.let(::File)
                ?.takeIf(File::isFile)
            ?: (read ?: targetRemoteRead(handle, transport, scopedBase, version, source, base))
                .let { decision -> decision.ready?.let { copy ->
                    transport.rememberReader(scopedBase, source)
                    copy
                } ?: run {
                    // The read's entry is the baseline for the change check; without one, base is
                    // stat'ed now.
                    val before = decision.entry ?: stat(base, true)
                    // Each stamp gets its own cache token; version "3" with stamp "a" gives
                    // cacheVersion "3a".
                    val token = scopedBase.copy(cacheVersion = version + decision.stamp)
                    // A handle in reloading forces a refetch and stays there until a download
                    // passes the change check.
                    val force = reloading.contains(handle)
                    val file = transport.get(token, force)
                    try {
                        // The download is rejected if the source changed while it was fetched.
                        if (before != stat(base, true)) throw MediaSourceChangedException()
                        transport.rememberReader(scopedBase, source)
                        reloading.remove(handle)
                        file
                    } catch (error: Exception) {
                        // Any failure, including a detected change, discards the token's cached
                        // file before rethrowing.
                        transport.discard(token)
                        throw error
                    }
                } }
            is MessageMediaOrigin.Sealed -> {
                val scratch = File(opened, "scratch").apply { mkdirs() }
                val output = File.createTempFile("opened-", ".part", scratch)
                try {
                    client.peopleFileTo(source.chat.id, fresh.file, output)
                } catch (error: Exception) {
                    // A failed copy deletes the partial temp file; on success the caller owns it.
                    output.delete()
                    throw error
                }
                output
            }
        }
    }
