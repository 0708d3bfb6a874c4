package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.outbox.OutboxPreparationException
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ForwardFileFetch
import com.zenmerex.app.ui.video.VideoSend
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Seals an attachment into a people collection: from a local copy when there is one, otherwise
 *  by resuming an earlier upload or relaying a fresh download. */
class PeopleAttachmentUpload(private val client: HappierClient) {

    suspend operator fun invoke(
        from: String,
        target: String,
        localId: String,
        a: AttachmentRef,
        progress: (uploaded: Long, total: Long) -> Unit,
    ): PeopleFiles.Ref {
        if (client.isPreview()) {
            // Preview uploads nothing; a fake ref stands in.
            return PeopleFiles.Ref(
                "preview-${a.name}", "", a.name, a.mimeType, a.sizeBytes ?: 0,
                if (a.mimeType?.startsWith("image/") == true) PeopleFiles.Kind.Image else PeopleFiles.Kind.File,
            )
        }

        // A local copy is sealed without any download.
        ForwardFileFetch.local(a)?.let { local ->
            if (local.length() > 2_097_152_000L)
                // The limit is 2000 MiB (2000 × 1,048,576 = 2,097,152,000 bytes), checked before
                // any upload starts.
                throw OutboxPreparationException(
                    Forwards.tooBig(a.name, 2_097_152_000L).message, false,
                )
            // The local file is not a temp copy, so nothing here deletes it afterwards.
            return sealIntoChat(
                client, target, local, a.name, a.mimeType, localId,
                slot = "attachment:${a.name}",
                progress = progress,
            )
        }

        // No local copy: resume an earlier upload of these bytes before downloading them again.
        val relPath = a.path ?: a.name
        // Keyed by the attachment's path when it has one, falling back to its name.
        val slot = "attachment:$relPath"
        val resumeSlot = chatSlot(target, localId, slot)
        // A resumed upload returns here, so nothing is downloaded again.
        resumeInChat(client, target, localId, resumeSlot, slot, progress)?.let { return it }

        val tmp = withContext(Dispatchers.IO) {
            // The suffix is the text after the last '.', cut to 8 characters, so "clip.mp4" gives
            // ".mp4"; a name with no dot gives ".bin".
            File.createTempFile("forward-", "." + a.name.substringAfterLast('.', "bin").take(8))
        }
        return try {
            tmp.outputStream().use { out -> ForwardFileFetch.download(client, from, a, out) }
            sealIntoChat(
                client, target, tmp, a.name, a.mimeType, localId,
                // Same slot as the probe, so a retry finds these bytes instead of starting them again.
                slot = slot,
                progress = progress,
                identity = slot,
            )
        } finally {
            // Runs on success and on failure, before the temp file is deleted.
            VideoSend.done(tmp)
            tmp.delete()
        }
    }
}
