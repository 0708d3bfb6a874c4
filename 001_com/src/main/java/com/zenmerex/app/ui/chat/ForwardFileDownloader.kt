package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads one People file to a temp file; the temp file is removed if the download fails. */
internal class ForwardFileDownloader(private val client: HappierClient) {
    suspend operator fun invoke(from: String, ref: PeopleFiles.Ref): AgentForwardFiles.Fetched {
        // Keeps at most 8 letters or digits after the last dot: "clip.m4a" gives "m4a", and a name
        // without a dot gives "bin".
        val ext = ref.name.substringAfterLast('.', "").filter { it.isLetterOrDigit() }.take(8).ifEmpty { "bin" }
        val tmp = withContext(Dispatchers.IO) { AgentForwardFiles.newTempFile(ext) }
        return try {
            client.peopleFileTo(from, ref, tmp)
            AgentForwardFiles.Fetched(tmp, temp = true)
        } catch (e: Throwable) {
            // Throwable also covers cancellation, so the temp file is removed before any failure
            // is rethrown.
            tmp.delete(); throw e
        }
    }
}
