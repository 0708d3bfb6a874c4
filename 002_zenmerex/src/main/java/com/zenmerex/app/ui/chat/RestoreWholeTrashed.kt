package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement

/**
 * Returns the user-facing text; the transcript restore callback is always built, the node one only
 * when mid is known.
 */
suspend fun restoreWholeTrashed(
    mid: String?,
    client: HappierClient,
    sid: String,
    slug: String,
    t: ForgetMemory.Trashed
): String {
    val restoreTranscript = restoreWholeCallback(client, sid, t)
    // Without a known assistant machine there is nothing to move the memory node back from.
    val nodeTrash: (suspend () -> JsonElement)? = mid?.let { m ->
        suspend { nodeTrashAction(client, m, sid, slug) }
    }
    val back = ForgetMemory.restoreWhole(
        t,
        restoreTranscript,
        nodeTrash
    )
    // The text depends on the restore result and the current wall-clock time.
    return ChatForget.wholeBackWords(back, System.currentTimeMillis())
}
