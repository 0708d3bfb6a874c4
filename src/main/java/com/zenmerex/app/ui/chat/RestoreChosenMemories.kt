/*
 * Restores the chosen memories one at a time through the supplied callback and stops at the first
 * failure reason. Only when every restore succeeds are the batch's picks removed from the shared
 * map; a failure leaves them in place.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.zenmerex.app.core.memory.ForgetMemory

/** Restore the selected rows and clear their picks only after none fail. */
internal suspend fun restoreChosenMemories(
    chosen: List<ForgetMemory.TrashedMemory>,
    onRestoreMemory: suspend (
        ForgetMemory.Trashed,
        ForgetMemory.TrashedMemory,
    ) -> String?,
    trashed: ForgetMemory.Trashed,
    picked: SnapshotStateMap<String, Set<String>>,
    batch: String,
): String? {
    var why: String? = null
    for (memory in chosen) {
        why = onRestoreMemory(trashed, memory)
        // Memories before the failing one stay restored, and later ones are not attempted.
        if (why != null) break
    }
    // With an empty list, `why` stays null, so the picks are still cleared.
    if (why == null) picked.remove(batch)
    return why
}
