package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.memory.ForgetMemory

/** Remove a purged batch from the sheet only after the purge reports no failure. */
internal suspend fun purgeTrashed(
    onPurge: suspend (ForgetMemory.Trashed) -> String?,
    sure: ForgetMemory.Trashed,
    trashState: MutableState<ForgetMemory.Trash?>,
): String? {
    val why = onPurge(sure)
    if (why == null) {
        // Read after the suspending purge so changes made meanwhile are kept; a null trash stays
        // null.
        val trash = trashState.value
        trashState.value = trash?.without(sure.batch)
    }
    return why
}
