package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.SpeechNodes

/**
 * Persists the speech node of the given [kind] best-effort: any failure is swallowed.
 */
internal suspend fun setSpeechNodeSafely(client: HappierClient, kind: SpeechNodes.Kind, id: String?) {
    // The Result is dropped, so callers never learn whether the change was saved.
    runCatching { client.setSpeechNode(kind, id) }
}
