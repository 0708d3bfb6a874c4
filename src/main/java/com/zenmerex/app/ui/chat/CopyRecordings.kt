package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.net.ErrorText

import java.io.File
import java.util.UUID

import kotlin.io.copyTo

/** Copies each finished recording into the app's spool directory and wraps
 *  it as a pending [AttachmentDraft]. Recordings that fail to copy are
 *  reported and skipped.
 */
internal suspend fun ChatController.copyRecordings(files: List<File>): List<AttachmentDraft> =
    files.mapNotNull { audio ->
        runCatching {
            val name = recordingName(audio)
            val (spooled, safe) = spoolFile(env.spoolDir, name, "audio/wav")
            // With overwrite on, an existing spool file at that path is replaced instead of
            // failing the copy.
            audio.copyTo(spooled, overwrite = true)
            // The size is read from the spooled copy after copying.
            AttachmentDraft(
                UUID.randomUUID().toString(),
                spooled,
                safe,
                "audio/wav",
                spooled.length(),
            )
        }.onFailure { err ->
            emit("Не удалось подготовить запись: ${ErrorText.of(err)}")
        }.getOrNull()
    }
