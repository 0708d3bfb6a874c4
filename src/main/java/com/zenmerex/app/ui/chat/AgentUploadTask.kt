/*
 * Uploads an attachment and keeps its resumable state in the shared
 * AgentForwardFiles.machineUploads map: the file is hashed on the IO dispatcher, the hash becomes
 * part of the map key, and the client's state callback stores or clears that entry.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.UpdateChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Uploads file bytes, keeping the resumable machine upload state keyed by the file's SHA-256. */
internal class AgentUploadTask(private val client: HappierClient) {
    suspend operator fun invoke(
        target: String,
        localId: String,
        name: String,
        mime: String,
        file: File,
        progress: (Long) -> Unit,
    ): HappierClient.UploadedFile {
        val digest = withContext(Dispatchers.IO) { UpdateChannel.sha256(file) }
        // For example, target s1, localId o7, name a.pdf and digest d give s1/o7/a.pdf/d, so
        // changing the file's bytes gives a new key and older saved state is not reused.
        val key = "$target/$localId/$name/$digest"
        // A null state removes the entry, so the next call with that key passes no saved upload.
        return client.uploadAttachment(
            sessionId = target,
            outboxLocalId = localId,
            name = name,
            mime = mime,
            file = file,
            onProgress = progress,
            existingUpload = AgentForwardFiles.machineUploads[key],
            onUploadStateChanged = { upload ->
                if (upload == null) AgentForwardFiles.machineUploads.remove(key)
                else AgentForwardFiles.machineUploads[key] = upload
            },
        )
    }
}
