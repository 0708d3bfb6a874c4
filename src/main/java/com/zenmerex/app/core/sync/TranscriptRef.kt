package com.zenmerex.app.core.sync

import kotlinx.coroutines.flow.StateFlow

/** The transcript flow for a session id, bound to one client. */
internal class TranscriptRef(private val client: HappierClient) {
    /**
     * Returns a StateFlow, so reading value gives only the current snapshot.
     */
    operator fun invoke(id: String): StateFlow<Transcript> = client.transcript(id)
}
