package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.VoiceTranscriber
import java.io.File

/**
 * Transcribes a voice file with the session's machine; returns null when no
 * transcriber is available.
 */
internal class VoiceHearer(
    private val transcriber: VoiceTranscriber?,
    private val client: HappierClient,
) {
    suspend operator fun invoke(target: String, ref: PeopleFiles.Ref, file: File): String? {
        // Without a transcriber the client is never consulted.
        val t = transcriber ?: return null
        val blob = ref.blob
        // Null when the session is not in the current map; it is still passed to hear.
        val machineId = client.sessions.value[target]?.machineId
        return t.hear(blob, file, machineId)
    }
}
