package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Relays an already-uploaded people file into another collection, resuming an earlier upload of
 *  the same bytes when the server still holds one. */
class PeopleForwardUpload(private val client: HappierClient) {

    suspend operator fun invoke(
        from: String,
        target: String,
        localId: String,
        f: PeopleFiles.Ref,
        progress: (uploaded: Long, total: Long) -> Unit,
    ): PeopleFiles.Ref {
        // Preview mode hands back the source ref unchanged and touches neither collection.
        if (client.isPreview()) return f

        val base = target + "/" + localId
        // The upload slot is shared by the resume probe and the upload itself; both come from here.
        val slot = "$base/forward:${f.blob}"
        // A content identity: the blob and its hash.
        val identity = "forward:${f.blob}:${f.sha256}"
        // A resumed upload is finished the same way as a fresh relay: placed against f.
        client.resumePeopleFile(target, localId, slot, identity, progress)
            ?.let { return it.placed(f) }

        // Nothing to resume: download the blob to a temp file and relay it.
        val tmp = withContext(Dispatchers.IO) { blobTempFile() }
        return try {
            client.peopleFileTo(from, f, tmp)
            client.putPeopleFile(target, tmp, localId, slot, identity, onProgress = progress)
                .placed(f)
        } finally {
            // Runs whether the download or upload throws, so a failed relay leaves no temp file
            // behind.
            tmp.delete()
        }
    }
}

/** A temp file for one relayed blob. */
private fun blobTempFile(): java.io.File = java.io.File.createTempFile("forward-", ".bin")
